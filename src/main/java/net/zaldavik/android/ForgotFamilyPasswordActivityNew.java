/*
 * Runs the same password reset flow as ForgotFamilyPasswordActivity, with a restyled screen. On
 * API 23 and later the status bar gets a color and dark icons. The toolbar gets a tinted
 * background with rounded bottom corners and its own navigation icon. ResetPasswordRequest keeps
 * the AlertDialog from CustomProgressDialog, and the result dialog titles come from string
 * resources.
 */
package net.zaldavik.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.net.HttpURLConnection;

import net.zaldavik.android.core.Password;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

public class ForgotFamilyPasswordActivityNew extends BaseAppCompatActivity {
    public LinearLayout container;
    public EditText emailField;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558530);
        // The status bar styling applies only from API 23 (M) on; older versions keep the theme's
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Window window = getWindow();
            // setSystemUiVisibility replaces the whole flag set, so it must run before the insets
            // controller requests light status bar icons, or that request would be overwritten.
            window.getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            WindowInsetsControllerCompat windowInsetsController =
                    new WindowInsetsControllerCompat(window,window.getDecorView());
            windowInsetsController.setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(2131100921));
        }
        final MaterialToolbar toolbar = (MaterialToolbar) findViewById(2131363013);
        setSupportActionBar(toolbar);
        container = (LinearLayout) findViewById(2131362775);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The same color resource tints this background and the status bar above, so the two read
        // as one band.
        final MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable();
        shapeDrawable.setTint(getResources().getColor(2131100921));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(ForgotFamilyPasswordActivityNew.this, 2131231141));
        // Only the bottom corners are rounded, with a 40-pixel radius, since MaterialShapeDrawable
        // takes corner sizes in pixels; the top edge stays square.
        ShapeAppearanceModel shapeAppearanceModel = shapeDrawable.getShapeAppearanceModel()
                .toBuilder()
                .setBottomRightCorner(CornerFamily.ROUNDED, 40f)
                .setBottomLeftCorner(CornerFamily.ROUNDED, 40f)
                .build();
        shapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);
        // The shape drawable becomes the toolbar background, replacing any background set by the
        // layout.
        toolbar.setBackground(shapeDrawable);
        this.emailField = (EditText) this.findViewById(2131362258);
        Button submitButton = (Button) this.findViewById(2131362894);
        submitButton.setOnClickListener(new ResetPasswordClickListener(this));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return true;
    }

    public class ResetPasswordRequest extends AsyncTask<Void, Void, Integer> {

        /**
         * This field stays null until onPreExecute runs; onPostExecute checks for null before
         * dismissing.
         */
        public AlertDialog progressDialog = null;

        @Override
        public final void onPreExecute() {
            // The returned AlertDialog is kept in the field so onPostExecute can dismiss it.
            progressDialog = CustomProgressDialog.showProgressDialog(ForgotFamilyPasswordActivityNew.this,getResources().getString(2131951884));
        }

        @Override
        public final void onProgressUpdate(Void... values) {
        }

        @Override
        public final Integer doInBackground(Void... params) {
            // The task itself takes no parameters; the click listener stores the address in Config
            // under resetemailid before calling execute().
            Password pass = new Password(2);
            int result = pass.sendPasswordRequest();
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result : " + result);
            }
            return result;
        }

        @Override
        public final void onPostExecute(Integer result) {
            // A result of 200 finishes the screen and shows the success text; any other code, such
            // as 404, keeps it open with the error text.
            if (result == HttpURLConnection.HTTP_OK) {
                finish();
                // Both the title and the message come from string resources, where the older
                // screen passes literal title text.
                Helper.showMessageDialog(2, ForgotFamilyPasswordActivityNew.this, FamilyContant.appContext.getResources().getString(2131952447), FamilyContant.appContext.getResources().getString(2131952097));
            } else {
                Helper.showMessageDialog(2, ForgotFamilyPasswordActivityNew.this, FamilyContant.appContext.getResources().getString(2131951916), FamilyContant.appContext.getResources().getString(2131952014));
            }

            // finish() above leaves the screen finishing but not yet destroyed, so its dialog still closes.
            if (!ForgotFamilyPasswordActivityNew.this.isDestroyed()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    static class ResetPasswordClickListener
            implements View.OnClickListener {
        public final ForgotFamilyPasswordActivityNew activity;

        public ResetPasswordClickListener(ForgotFamilyPasswordActivityNew paramForgotFamilyPasswordActivity) {
            this.activity = paramForgotFamilyPasswordActivity;
        }

        @Override
        public final void onClick(View paramView) {
            String email = this.activity.emailField.getText().toString();
            // The raw text is saved before any check, so an empty or malformed entry still
            // overwrites the stored value.
            Config.setString("resetemailid", email);
            if (email.equals("")) {
                Helper.showSnackbar(this.activity.container, FamilyContant.appContext.getResources().getString(2131952367));
            } else if (email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$")) {
                NetworkInfo networkInfo = ((ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                boolean isNetworkAvailable = networkInfo != null && networkInfo.isConnectedOrConnecting();
                if (isNetworkAvailable) {
                    this.activity.new ResetPasswordRequest().execute();
                    // The field is cleared right after the task starts; the address is already
                    // held in Config.
                    this.activity.emailField.setText("");
                } else {
                    Helper.showSettingsDialog(this.activity);
                }
            } else {
                Helper.showSnackbar(this.activity.container, FamilyContant.appContext.getResources().getString(2131952527));
            }
        }
    }
}
