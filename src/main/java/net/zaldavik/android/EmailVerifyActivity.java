/*
 * Collects an email address and starts one of two background requests. The submit path validates
 * emailText, asks for confirmation, stores the address under "emailid" and runs
 * EmailAvailableRequest. Its result opens the password screen (1) or the not-available screen (0),
 * and -1 shows an error toast. The back button path and an account-picker result store the address
 * under "memberEmailID" and run AutoFamilyDetailRequest, which authorizes only after a 200 fetch
 * and opens the profile editor on a final 200. Each task shows a non-cancelable progress dialog
 * and dismisses it only if the activity is still alive.
 */
package net.zaldavik.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import net.zaldavik.android.core.AutoFamilyDetails;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.EmailVerification;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

public class EmailVerifyActivity extends BaseAppCompatActivity {

    /**
     * Read when the activity is constructed, so FamilyContant.appContext must already be set by
     * then.
     */
    public final Resources resources = FamilyContant.appContext.getResources();
    public EditText emailText, emailField;
    /**
     * Written by confirmEmail and read by EmailAvailableRequest from its background thread.
     */
    public String email = "";
    /**
     * Stays "splashscreen" when the intent has no extras or lacks the FamilyContant.tag extra.
     */
    public String entryType = "splashscreen";
    public LinearLayout rootLayout;
    public static final int defaultValue = 0;

    @Override
    @SuppressLint("ResourceType")
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_email_verify);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        rootLayout = findViewById(R.id.rootLayout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            entryType = extras.getString(FamilyContant.tag, entryType);
            if(LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.DEBUG,"type :: " + entryType);
        }

        emailText = findViewById(R.id.emailEditText);
        emailField = findViewById(R.id.emailField);

        Button backButton =  findViewById(R.id.backButton);

        // The back button, and with it the auto-detail path, is only offered when the activity is
        // entered from the splash screen.
        if (entryType.equals("splashscreen"))
            backButton.setVisibility(View.VISIBLE);
        else
            backButton.setVisibility(View.GONE);

        Button submitButton = findViewById(R.id.submitButton);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmEmail();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads emailField, a different field from the emailText used by confirmEmail.
                String emailString = emailField.getText().toString();
                if (emailString.equalsIgnoreCase(""))
                    Helper.showSnackbar(rootLayout, resources.getString(R.string.alertEmailCannotBlank));
                else if (!emailString.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$"))
                    Helper.showSnackbar(rootLayout, resources.getString(R.string.alertEmailNotValid));
                else if (isNetworkAvailable()) {

                    // The address is stored before the request runs, so it stays saved even if the
                    // request fails.
                    Config.setString("memberEmailID", emailString);
                    new AutoFamilyDetailRequest(emailString).execute(new Void[0]);
                } else Helper.showSettingsDialog(EmailVerifyActivity.this);
            }
        });
    }

    public class EmailAvailableRequest extends AsyncTask<Void, Void, Object> {

        /**
         * Created when the task is constructed, which happens on the UI thread where execute is
         * called.
         */
        public final ProgressDialog progressDialog = new ProgressDialog(EmailVerifyActivity.this);

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle(resources.getString(R.string.progressBarTitle));
            progressDialog.setMessage(resources.getString(R.string.progressBarMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Object doInBackground(Void... voids) {
            // Runs off the UI thread and reads the outer email field set by confirmEmail.
            int result = new EmailVerification(email).verifyEmail();
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG,"result : " + result);
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            super.onProgressUpdate(voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            Integer num = (Integer) o;
            if (!Helper.isActivityGone(EmailVerifyActivity.this) && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Intent intent = null;
            // -1 stays on this screen with a toast; 1 and 0 choose the next screen and close this
            // one.
            if (num.intValue() != -1) {
                if (num.intValue() == 1)
                    intent = new Intent(EmailVerifyActivity.this, LoginPasswordActivity.class);
                else if (num.intValue() == 0) {
                    intent = new Intent(EmailVerifyActivity.this, FamilyNotAvailableActivity.class);
                    // The checked address is passed on under the "EMAILID" extra.
                    intent.putExtra("EMAILID", email);
                }
                startActivity(intent);
                finish();
            } else
                Toast.makeText(getApplicationContext(), R.string.error001, Toast.LENGTH_LONG).show();
        }
    }
    public class AutoFamilyDetailRequest extends AsyncTask<Void, Void, Object> {

        public final ProgressDialog progressDialog = new ProgressDialog(EmailVerifyActivity.this);
        /**
         * Shadows the activity's email field, so this task uses the address passed in rather than
         * the one typed into emailText.
         */
        public String email = "";

        public AutoFamilyDetailRequest(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle(resources.getString(R.string.progressBarTitle));
            progressDialog.setMessage(resources.getString(R.string.progressBarMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Void... voids) {
            int result = new AutoFamilyDetails(email).fetchFamilyDetails();
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG,"result : " + result);
            // Only a 200 from the fetch goes on to authorization, and any other status becomes -1.
            // The returned value is then authorize's own result, so onPostExecute succeeds only if
            // that result is 200.
            if (result == 200) {
                result = Shortcuts.authorize(3, false);
                if(LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG,"result : " + result);
            } else {
                result = -1;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate();
        }

        @Override
        protected void onPostExecute(Object o) {
            Integer result = (Integer) o;
            if (!Helper.isActivityGone(EmailVerifyActivity.this) && progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (result == 200) {
                // On success the flag is set, a still-open CreateJoinFamilyActivity is finished
                // and default quick notes are inserted before the profile screen opens.
                FamilyViewActivity.isUserEnterFirstTime = true;

                if (CreateJoinFamilyActivity.instance != null) {
                    CreateJoinFamilyActivity.instance.finish();
                }
                DatabaseInterface.insertDefaultQuickNotes();
                startActivity(new Intent(EmailVerifyActivity.this, EditProfileActivity.class));
                finish();
            } else {
                Toast.makeText(EmailVerifyActivity.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
            }
        }
    }

    public final boolean isNetworkAvailable() {
        // "connectivity" is the ConnectivityManager service name; a missing active network counts
        // as unavailable.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService("connectivity")).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item is reported as handled, including items other than the one checked here.
        if (menuItem.getItemId() == 16908332) {
            onBackPressed();

        }
        return true;
    }

    public final void confirmEmail() {
        email = emailText.getText().toString();
        if (email.equalsIgnoreCase(""))
            Helper.showSnackbar(rootLayout, resources.getString(R.string.alertEmailCannotBlank));
        else if (!email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$"))
            Helper.showSnackbar(rootLayout, resources.getString(R.string.alertEmailNotValid));
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            // The "@registeredEmail" placeholder in the message resource is replaced with the
            // typed address, and the text is rendered as HTML.
            builder.setMessage(Html.fromHtml(resources.getString(R.string.key_AlertMessageWithEmailId).replace("@registeredEmail", email)));
            builder.setPositiveButton(resources.getString(R.string.alertOk), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                    // The address is stored only once the user confirms with OK.
                    Config.setString("emailid", email);

                    if (isNetworkAvailable()) {
                        new EmailAvailableRequest().execute(new Void[0]);
                    } else
                        Helper.showSettingsDialog(EmailVerifyActivity.this);

                }
            });
            builder.setNegativeButton(resources.getString(R.string.pleaseCheck), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Only closes the dialog, leaving the field for the user to correct.
                    dialogInterface.cancel();
                }
            });
            AlertDialog create = builder.create();
            create.show();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 5:
                // Confirmation is re-run only when exactly one permission was requested and it was
                // granted.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    confirmEmail();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // result of the account picker
            if (requestCode == 3) {
                // The picker returns the chosen account name under "authAccount"; an empty name is
                // ignored without any message.
                String emailId = data.getStringExtra("authAccount");
                if (isNetworkAvailable()) {
                    if (!TextUtils.isEmpty(emailId)) {
                        Config.setString("memberEmailID", emailId);
                        if (LogWriter.isLoggable(Log.DEBUG))
                            LogWriter.log(Log.DEBUG, "Member Email : " + emailId);
                        new AutoFamilyDetailRequest(emailId).execute(new Void[0]);
                    }
                } else {
                    Helper.showSettingsDialog(this);
                }

            }
        }
    }
}
