package net.zaldavik.android;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import net.zaldavik.android.core.Password;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

public class ChangeFamilyPasswordActivity extends BaseAppCompatActivity {
    public EditText oldPasswordField;
    public EditText newPasswordField;
    public EditText confirmPasswordField;
    public final Resources resources = FamilyContant.appContext.getResources();
    public String pendingPassword = "";

    public class ChangePasswordRequest extends AsyncTask<Void, Void, Integer> {
        public final ProgressDialog progressDialog;
        // Lets the dialog listener reach the owning activity
        final ChangeFamilyPasswordActivity activity = ChangeFamilyPasswordActivity.this;

        public ChangePasswordRequest() {
            this.progressDialog = new ProgressDialog(ChangeFamilyPasswordActivity.this);
        }

        @Override
        public final Integer doInBackground(Void... voidArr) {
            int sendPasswordRequest = new Password(1).sendPasswordRequest();
            if (LogWriter.isLoggable(3)) {
                Shortcuts.log("result : ", sendPasswordRequest, 3);
            }
            return Integer.valueOf(sendPasswordRequest);
        }

        @Override
        public final void onPostExecute(Integer num) {
            if (num.intValue() == 200) {
                Config.setString("adminpassword", ChangeFamilyPasswordActivity.this.pendingPassword);
                ChangeFamilyPasswordActivity.this.pendingPassword = "";
                ChangeFamilyPasswordActivity changeFamilyPasswordActivity = ChangeFamilyPasswordActivity.this;
                Helper.showAlertDialog(changeFamilyPasswordActivity.resources.getString(R.string.success), ChangeFamilyPasswordActivity.this.resources.getString(R.string.pwdChangedSuccessfully), changeFamilyPasswordActivity, new ChangeFamilyPasswordActivity$ChangePasswordRequest$1(this));
            } else {
                ChangeFamilyPasswordActivity.this.pendingPassword = "";
                Helper.showMessageDialog(2, ChangeFamilyPasswordActivity.this, ChangeFamilyPasswordActivity.this.resources.getString(R.string.somethingWentWrong), ChangeFamilyPasswordActivity.this.getString(R.string.checkInternetAndTry));
            }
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
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public final void onProgressUpdate(Void... voidArr) {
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
        findViewById(R.id.forgot).setOnClickListener(new ChangeFamilyPasswordActivity$1(this));
        ((Button) findViewById(R.id.submit_new_pass)).setOnClickListener(new ChangeFamilyPasswordActivity$2(this));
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
}
