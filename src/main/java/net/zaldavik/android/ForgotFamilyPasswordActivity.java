/*
 * Lets a user request a family password reset by email address. The submit listener validates the
 * address and stores it in Config under resetemailid. When a network is available, it then starts
 * ResetPasswordRequest. That task shows a blocking progress dialog and calls
 * Password.sendPasswordRequest off the UI thread. On HTTP 200 it closes the screen with a success
 * dialog; otherwise it shows an error dialog.
 */
package net.zaldavik.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import java.net.HttpURLConnection;

import net.zaldavik.android.core.Password;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

public class ForgotFamilyPasswordActivity extends BaseAppCompatActivity {
    public LinearLayout container;
    public EditText emailField;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558529);
        // The toolbar is installed as the action bar here, so the up arrow enabled below appears
        // on it.
        this.setSupportActionBar((Toolbar) this.findViewById(2131363012));
        this.container = (LinearLayout) findViewById(2131362775);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.emailField = (EditText) this.findViewById(2131362258);
        Button submitButton = (Button) this.findViewById(2131362894);
        submitButton.setOnClickListener(new ResetPasswordClickListener(this));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like Back; every item, handled or not, returns true.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return true;
    }

    /**
     * The task is a non-static inner class so it can build its dialog on the enclosing activity
     * and call finish(); as an AsyncTask, each instance can be executed once.
     */
    public class ResetPasswordRequest extends AsyncTask<Void, Void, Integer> {

        /**
         * The dialog is built when the task is constructed, on the UI thread inside onClick, so it
         * exists before onPreExecute configures and shows it.
         */
        public final ProgressDialog progressDialog = new ProgressDialog(ForgotFamilyPasswordActivity.this);

        @Override
        public final void onPreExecute() {
            this.progressDialog.setTitle(FamilyContant.appContext.getResources().getString(2131951885));
            this.progressDialog.setMessage(FamilyContant.appContext.getResources().getString(2131951884));
            this.progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot close it while the request runs; only
            // onPostExecute dismisses it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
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
            // The returned int is unboxed and compared with 200. A result of 200 finishes the
            // screen and shows the success text; 404, or any other value, keeps the screen open
            // with the error text.
            if (result == HttpURLConnection.HTTP_OK) {
                finish();
                Helper.showMessageDialog(2, ForgotFamilyPasswordActivity.this, "Success", FamilyContant.appContext.getResources().getString(2131952097));
            } else {
                Helper.showMessageDialog(2, ForgotFamilyPasswordActivity.this, "Error", FamilyContant.appContext.getResources().getString(2131952014));
            }

            // finish() above leaves the screen finishing but not yet destroyed, so its dialog still closes.
            if (!ForgotFamilyPasswordActivity.this.isDestroyed()) {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            }
        }
    }

    static class ResetPasswordClickListener
            implements View.OnClickListener {
        public final ForgotFamilyPasswordActivity activity;

        public ResetPasswordClickListener(ForgotFamilyPasswordActivity paramForgotFamilyPasswordActivity) {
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
                // A connected or still-connecting network counts as available; no active network
                // yields null and leads to the settings dialog.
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
