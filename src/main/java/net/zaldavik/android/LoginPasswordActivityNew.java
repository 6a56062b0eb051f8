/*
 * Shows the password step of login and, on submit, may save the password to Config and send an
 * authorization request on a background AsyncTask. onCreate styles the status bar and toolbar,
 * wires the click handlers and adds a touch listener that toggles password visibility. The nested
 * task shows a progress dialog and calls Shortcuts.authorize. On a 200 result it finishes any open
 * CreateJoinFamilyActivityNew, inserts default quick notes and opens EditProfileActivityNew; any
 * other code goes to Helper.handleErrorCode.
 */
package net.zaldavik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.fragments.HomeFragment;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

/**
 * Acts as its own click listener for the forgot-password link, the send button and the terms link,
 * all switched on view id in onClick.
 */
public class LoginPasswordActivityNew extends BaseAppCompatActivity implements View.OnClickListener {
    public EditText etPassword;
    public MaterialCheckBox checkboxRememberPassword;
    public LinearLayout loginPasswordLinearLayout;
    /**
     * Resolved when the activity is constructed, from the application context, so
     * FamilyContant.appContext must already be set by then or construction fails.
     */
    public final Resources resources = FamilyContant.appContext.getResources();
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_password_new);
        // The status-bar styling runs only on API 23 and up; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            View decor = window.getDecorView();
            WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(window, decor);
            // Dark status-bar icons are requested so they stay visible on the white bar set next.
            windowInsetsControllerCompat.setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(R.color.white));
        }
        // initializing the toolbar
        MaterialToolbar toolbar = findViewById(R.id.class_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable();
        shapeDrawable.setTint(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow));
        ShapeAppearanceModel shapeAppearanceModel = shapeDrawable.getShapeAppearanceModel();
        // Only the bottom corners are rounded, with a 40 px radius, while the top corners stay
        // square.
        shapeAppearanceModel = shapeAppearanceModel.toBuilder()
                .setBottomRightCorner(CornerFamily.ROUNDED, 40f)
                .setBottomLeftCorner(CornerFamily.ROUNDED, 40f)
                .build();
        shapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);
        toolbar.setBackground(shapeDrawable);
        // initializing all the widget
        loginPasswordLinearLayout = findViewById(R.id.loginPasswordLinearLayout);
        etPassword = findViewById(R.id.etPassword);
        TextView forgotPassword = findViewById(R.id.forgotPassword);
        forgotPassword.setOnClickListener(this);
        Button sendButton = findViewById(R.id.sendButton);
        checkboxRememberPassword = findViewById(R.id.checkboxRememberPassword);
        TextView termsOfUse = findViewById(R.id.termsOfUse);
        termsOfUse.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // Tapping the right-hand drawable toggles password visibility
        etPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Index 2 of getCompoundDrawables() is the right-hand drawable, since the array
                // order is left, top, right, bottom; the field must have a right drawable or the
                // width lookup throws.
                final int DRAWABLE_RIGHT = 2;
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as a tap on the icon when its x lies within the icon's
                    // width of the field's right edge; with getRight() at 1000 and a 60-wide icon,
                    // any x from 940 up toggles.
                    if(motionEvent.getRawX() >= (etPassword.getRight() - etPassword.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // Flips the input type between 128 and 129 and swaps the icon to match,
                        // then places the cursor after the last character.
                        if(etPassword.getInputType() == 128) {
                            etPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_visibility), null);
                            etPassword.setInputType(129);
                            etPassword.setSelection(etPassword.length());
                        } else {
                            etPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_visibility_off), null);
                            etPassword.setInputType(128);
                            etPassword.setSelection(etPassword.length());
                        }
                        // Returning true consumes the icon tap; every other touch returns false
                        // and reaches the field's normal handling.
                        return true;
                    }
                }
                return false;
            }
        });

        // Current Screen Name
        AnalyticsHelper.setCurrentScreen2((Activity) LoginPasswordActivityNew.this, "LoginPasswordActivityNew");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgotPassword:
                Intent i = new Intent(this, ForgotFamilyPasswordActivityNew.class);
                startActivity(i);
                break;

            case R.id.sendButton:

                // With the box ticked, the password is saved under the "password" key before any
                // check, including when it is empty. The request starts only when a network is
                // connected or connecting. With the box unticked, empty text shows a snackbar and
                // any other text shows the login_not_active toast, with no request sent.
                String password = etPassword.getText().toString();
                if(checkboxRememberPassword.isChecked()) {
                    Config.setString("password", password);

                    // getActiveNetworkInfo can return null when no network is active, and the null
                    // check turns that into status false.
                    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();
                    boolean status = netInfo != null && netInfo.isConnectedOrConnecting();
                    if(status) {
                        new sendLoginRequest().execute();
                    } else {
                        Helper.showSettingsDialog(this);
                    }
                } else if (password.equalsIgnoreCase("")) {
                    Helper.showSnackbar(loginPasswordLinearLayout, resources.getString(R.string.binding_forgotPassword_newPassword_text_info));
                } else {
                    Toast.makeText(FamilyContant.appContext, resources.getString(R.string.login_not_active), Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.termsOfUse:
                // The link opens in whichever app handles ACTION_VIEW for it; if none resolves,
                // the tap does nothing.
                String url = resources.getString(R.string.welcome_page_terms_of_use_link);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                // Start an activity only if it resolves
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow acts like back; every item returns true, so all are reported as
        // handled.
        if(itemId == android.R.id.home){
            onBackPressed();
        }
        return true;
    }

    /**
     * An AsyncTask instance can execute only once, so each send creates a new one.
     */
    public class sendLoginRequest extends AsyncTask<Void, Void, Integer> {
        /**
         * Assigned in onPreExecute on the UI thread and dismissed in onPostExecute.
         */
        public AlertDialog progressDialog;

        @Override
        public final void onPreExecute() {
            progressDialog = CustomProgressDialog.showProgressDialog(LoginPasswordActivityNew.this, resources.getString(R.string.get_necessary_information));
        }

        @Override
        public final Integer doInBackground(Void... params) {
            // Runs off the UI thread; only a result of 200 counts as success in onPostExecute.
            int loginResult = Shortcuts.authorize(3, false);
            // The result is logged only when debug logging is enabled.
            if (LogWriter.isLoggable(Log.DEBUG)) Shortcuts.log("result : ", loginResult, Log.DEBUG);
            return loginResult;
        }

        @Override
        public final void onProgressUpdate(Void... values) {
        }

        @Override
        public final void onPostExecute(Integer loginCode) {
            // Unboxing is safe because doInBackground always returns a boxed int.
            if(loginCode == 200) {
                // Analytics
                AnalyticsHelper.logEvent2(LoginPasswordActivityNew.this, "Already_Exist", null);
                HomeFragment.skipSetupCheck = true;
                // Finishes the earlier create/join screen through its static instance, if one is
                // held, so back no longer returns to it.
                if (CreateJoinFamilyActivityNew.instance != null)
                    CreateJoinFamilyActivityNew.instance.finish();
                DatabaseInterface.insertDefaultQuickNotes();
                Intent i = new Intent(LoginPasswordActivityNew.this, EditProfileActivityNew.class);
                startActivity(i);
                // Calling finish after startActivity removes this screen from the back stack.
                finish();
            } else {
                // Every non-200 code, including failures from authorize, is handed on with an
                // empty second argument.
                Helper.handleErrorCode(loginCode, "");
            }

            // The dialog is left alone if the activity was destroyed during the request. After
            // finish() on success the activity is finishing but not yet destroyed, so the dialog
            // is still dismissed.
            if (!LoginPasswordActivityNew.this.isDestroyed()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
