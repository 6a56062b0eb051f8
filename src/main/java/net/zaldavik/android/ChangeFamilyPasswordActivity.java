/*
 * Runs the screen where the admin password is changed. On submit, the entered passwords are
 * checked locally, then a background request is started with a progress dialog shown. On
 * HTTP-style status 200, the new password is saved under "adminpassword" and a success alert
 * closes the screen when acknowledged. Any other status shows an error dialog. The new password
 * waits in pendingPassword between the click and the result.
 */
package net.zaldavik.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import net.zaldavik.android.core.Password;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.util.Connectivity;

public class ChangeFamilyPasswordActivity extends BaseAppCompatActivity {
    public EditText oldPasswordField;
    public EditText newPasswordField;
    public EditText confirmPasswordField;
    /**
     * Resolved when the activity object is constructed, so FamilyContant.appContext must already
     * be set before this screen is created.
     */
    public final Resources resources = FamilyContant.appContext.getResources();
    /**
     * Holds the new password from the moment of submit until onPostExecute. It is reset to an
     * empty string on both success and failure.
     */
    public String pendingPassword = "";

    /**
     * Reads and writes the outer activity's fields, so it must be created through an activity
     * instance, as in activity.new ChangePasswordRequest().
     */
    public class ChangePasswordRequest extends AsyncTask<Void, Void, Integer> {
        public final ProgressDialog progressDialog;
        // Lets the dialog listener reach the owning activity
        final ChangeFamilyPasswordActivity activity = ChangeFamilyPasswordActivity.this;

        public ChangePasswordRequest() {
            this.progressDialog = new ProgressDialog(ChangeFamilyPasswordActivity.this);
        }

        @Override
        public final Integer doInBackground(Void... voidArr) {
            // Runs off the main thread. The returned int is treated as a status code, and only 200
            // counts as success in onPostExecute.
            int sendPasswordRequest = new Password(1).sendPasswordRequest();
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log("result : ", sendPasswordRequest, Log.DEBUG);
            }
            return Integer.valueOf(sendPasswordRequest);
        }

        @Override
        public final void onPostExecute(Integer num) {
            // Success commits pendingPassword to Config only after the server answers. A failed or
            // unreachable request leaves the stored admin password unchanged.
            if (num.intValue() == 200) {
                Config.setString("adminpassword", ChangeFamilyPasswordActivity.this.pendingPassword);
                ChangeFamilyPasswordActivity.this.pendingPassword = "";
                ChangeFamilyPasswordActivity changeFamilyPasswordActivity = ChangeFamilyPasswordActivity.this;
                // FinishClickListener closes this screen once the user taps the alert's button, so
                // the success message is seen before the screen leaves.
                Helper.showAlertDialog(changeFamilyPasswordActivity.resources.getString(R.string.success), ChangeFamilyPasswordActivity.this.resources.getString(R.string.pwdChangedSuccessfully), changeFamilyPasswordActivity, new FinishClickListener(this));
            } else {
                ChangeFamilyPasswordActivity.this.pendingPassword = "";
                Helper.showMessageDialog(2, ChangeFamilyPasswordActivity.this, ChangeFamilyPasswordActivity.this.resources.getString(R.string.somethingWentWrong), ChangeFamilyPasswordActivity.this.getString(R.string.checkInternetAndTry));
            }
            // Dismissal is skipped when Helper.isActivityGone reports true or the dialog is not
            // showing. This avoids touching a dialog whose window may no longer be attached.
            if (Helper.isActivityGone(ChangeFamilyPasswordActivity.this) || this.progressDialog == null || !this.progressDialog.isShowing()) {
                return;
            }
            this.progressDialog.dismiss();
        }

        @Override
        public final void onPreExecute() {
            ProgressDialog progressDialog = this.progressDialog;
            progressDialog.setTitle(ChangeFamilyPasswordActivity.this.resources.getString(R.string.movingPassword));
            progressDialog.setMessage(ChangeFamilyPasswordActivity.this.resources.getString(R.string.pwdIsBeingUpdated));
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot close the dialog and keep using the form while
            // the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public final void onProgressUpdate(Void... voidArr) {
        }

        /**
         * Keeps the request rather than the activity and reaches the activity through
         * request.activity.
         */
        static class FinishClickListener implements DialogInterface.OnClickListener {
            public final ChangeFamilyPasswordActivity.ChangePasswordRequest request;

            public FinishClickListener(ChangeFamilyPasswordActivity.ChangePasswordRequest changePasswordRequest) {
                this.request = changePasswordRequest;
            }

            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                this.request.activity.finish();
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.genericheading_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        this.oldPasswordField = (EditText) findViewById(R.id.et_oldpassword);
        this.newPasswordField = (EditText) findViewById(R.id.et_newpassword);
        this.confirmPasswordField = (EditText) findViewById(R.id.et_cfpassword);
        findViewById(R.id.forgot).setOnClickListener(new ForgotPasswordClickListener(this));
        ((Button) findViewById(R.id.submit_new_pass)).setOnClickListener(new SubmitPasswordClickListener(this));
        AnalyticsHelper.setCurrentScreen2(this, "ChangeFamilyPasswordActivity");
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return true;
    }

    static class ForgotPasswordClickListener implements View.OnClickListener {
        public final ChangeFamilyPasswordActivity activity;

        public ForgotPasswordClickListener(ChangeFamilyPasswordActivity changeFamilyPasswordActivity) {
            this.activity = changeFamilyPasswordActivity;
        }

        @Override
        public final void onClick(View view) {
            this.activity.startActivity(new Intent(this.activity, ForgotFamilyPasswordActivity.class));
        }
    }

    static class SubmitPasswordClickListener implements View.OnClickListener {
        public final ChangeFamilyPasswordActivity activity;

        public SubmitPasswordClickListener(ChangeFamilyPasswordActivity changeFamilyPasswordActivity) {
            this.activity = changeFamilyPasswordActivity;
        }

        @Override
        public final void onClick(View view) {
            String obj = this.activity.oldPasswordField.getText().toString();
            String obj2 = this.activity.newPasswordField.getText().toString();
            String obj3 = this.activity.confirmPasswordField.getText().toString();
            // Checks run in a fixed order and stop at the first failure. An empty field shows a
            // long toast, and the later checks put an error on a specific field. For example, old
            // "abc123" with new "abc12" fails the length check. Old "abc123" with new "abc123"
            // fails the old-equals-new check, which is case-sensitive.
            if (obj.equalsIgnoreCase("") || obj2.equalsIgnoreCase("") || obj3.equalsIgnoreCase("")) {
                Toast.makeText(this.activity.getApplicationContext(), this.activity.resources.getString(R.string.allFieldRequired), 1).show();
            } else if (obj2.length() < 6) {
                this.activity.newPasswordField.setError(this.activity.resources.getString(R.string.min_6));
            } else if (obj2.equals(obj)) {
                this.activity.newPasswordField.setError(this.activity.resources.getString(R.string.oldNewPwdShouldNotBeMatch));
            } else if (!obj3.equals(obj2)) {
                this.activity.confirmPasswordField.setError(this.activity.resources.getString(R.string.pwdNDcfrmPwdShouldbeMatch));
            } else {
                // Reads the field again rather than using obj2, but both hold the same text at
                // this point.
                this.activity.pendingPassword = this.activity.newPasswordField.getText().toString();
                // The request path runs only when CallService.connectivityListener is set.
                if (CallService.connectivityListener != null) {
                    if (Connectivity.isConnected(this.activity)) {
                        // Both the old and new values are written to Config before the request is
                        // launched.
                        Config.setString("password", obj);
                        Config.setString("newpassword", obj2);
                        this.activity.new ChangePasswordRequest().execute(new Void[0]);
                        // Clearing the fields after execute is harmless because the entered values
                        // were already copied into locals, Config and pendingPassword.
                        this.activity.oldPasswordField.setText("");
                        this.activity.newPasswordField.setText("");
                        this.activity.confirmPasswordField.setText("");
                        return;
                    }
                    // Without a connection, no request is sent. pendingPassword keeps the new
                    // value until a later submit overwrites it.
                    Helper.showSettingsDialog(this.activity);
                } else {
                    String unused = FamilyContant.tag;
                }
            }
        }
    }
}
