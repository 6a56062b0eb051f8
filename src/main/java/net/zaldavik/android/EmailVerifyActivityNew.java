/*
 * Lets a user find their family account by email, using two tab buttons that switch the verify
 * button between two paths. In email mode, a valid typed address is saved and passed to
 * AutoFamilyDetailRequest. That task fetches family details, then authorizes, and on a 200 result
 * opens the profile editor. In code mode, confirmEmail asks the user to confirm the address in a
 * dialog. EmailAvailableRequest then checks the address and routes to a password screen or a
 * family-not-available screen. The emailMode flag set by the tabs picks the path, and the email
 * field links confirmEmail to EmailAvailableRequest.
 */
package net.zaldavik.android;

import android.content.Context;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.zaldavik.android.core.AutoFamilyDetails;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.EmailVerification;
import net.zaldavik.android.fragments.HomeFragment;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

/**
 * Covers the deprecated platform calls used below, such as AsyncTask, NetworkInfo, getColor(int),
 * setSystemUiVisibility and the single-argument Html.fromHtml.
 */
@SuppressWarnings("deprecation")
public class EmailVerifyActivityNew extends AppCompatActivity {

    /**
     * Only a successful result for request code 3 is handled; its authAccount extra is taken as
     * the member email and sent down the same path as email mode.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 3) {

            String emailID = data.getStringExtra("authAccount");
            // The network is checked before the email, so an offline device shows the settings
            // dialog even when no account name came back; an empty name while online is ignored
            // with no message.
            if (isNetworkAvailable()) {
                if (!TextUtils.isEmpty(emailID)) {
                    // Saved under memberEmailID before the request starts, the same key that email
                    // mode uses.
                    Config.setString("memberEmailID", emailID);
                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.write(Log.DEBUG, "Member Email : " + emailID);
                    new AutoFamilyDetailRequest(emailID).execute();
                }
            } else {
                Helper.showSettingsDialog(EmailVerifyActivityNew.this);
            }
        }
    }

    /**
     * Read once when the activity object is built, so FamilyContant.appContext must already be set
     * by then.
     */
    public final Resources resources = FamilyContant.appContext.getResources();
    public EditText emailInput;
    public Button emailTab;
    public Button codeTab;
    /**
     * Written only by confirmEmail and read by EmailAvailableRequest; the verify listener and
     * AutoFamilyDetailRequest each use their own email variable instead.
     */
    public String email = "";
    public RelativeLayout rootLayout;
    /**
     * Starts true to match the email tab being styled as selected in onCreate; the tab listeners
     * keep this flag and the tab styling in step.
     */
    public boolean emailMode = true;
    /**
     * Replaced by the EXTRA_TYPE extra whenever the intent has extras; Bundle.getString gives null
     * if that key is absent.
     */
    public String type = "splashscreen";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_email_new);

        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        // Translucent status is cleared and the layout set to draw behind the status bar, which is
        // then painted bg_color with dark icons for a light background.
        winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.setAttributes(winParams);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        final View rootView = window.getDecorView();
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, rootView);
        insetsController.setAppearanceLightStatusBars(true);
        window.setStatusBarColor(getResources().getColor(R.color.bg_color));

        rootLayout = findViewById(R.id.parent_rl);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            type = extras.getString(FamilyContant.EXTRA_TYPE);
            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.write(Log.DEBUG, "type :: " + type);
        }

        emailInput = findViewById(R.id.et_email);
        emailTab = findViewById(R.id.btn_email);
        codeTab = findViewById(R.id.btn_code);
        // Initial styling is the same as the email tab's click handler, so the screen opens in
        // email mode.
        emailTab.setBackground(ContextCompat.getDrawable(EmailVerifyActivityNew.this, R.drawable.toggle_button_selected_bg));
        codeTab.setAlpha(0.5f);
        emailTab.setTextColor(getResources().getColor(R.color.white));
        codeTab.setTextColor(getResources().getColor(R.color.semi_black));

        MaterialButton verifyEmail = findViewById(R.id.btn_verify);
        verifyEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (emailMode) {
                    // This local variable hides the email field, so email mode never updates the
                    // field that EmailAvailableRequest reads.
                    String email = emailInput.getText().toString();
                    if (email.equalsIgnoreCase("")) {
                        Helper.showSnackbar(rootLayout, resources.getString(R.string.err_empty_email));
                    } else if (!email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$")) {
                        Helper.showSnackbar(rootLayout, resources.getString(R.string.err_invalid_email));
                    } else {
                        if (isNetworkAvailable()) {
                            Config.setString("memberEmailID", email);
                            new AutoFamilyDetailRequest(email).execute();
                        } else {
                            Helper.showSettingsDialog(EmailVerifyActivityNew.this);
                        }
                    }
                } else {
                    // Code mode skips the inline checks here because confirmEmail runs the same
                    // checks itself.
                    confirmEmail();
                }
            }
        });

        TextView createNewFam = findViewById(R.id.btn_newfamily);
        createNewFam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is finished after launch, so Back from family creation does not
                // return to this screen.
                Intent intent = new Intent(EmailVerifyActivityNew.this, CreateFamilyActivity.class);
                startActivity(intent);
                finish();
            }
        });


        emailTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeTab.setBackground(ContextCompat.getDrawable(EmailVerifyActivityNew.this, R.drawable.toggle_button_bg));
                emailTab.setBackground(ContextCompat.getDrawable(EmailVerifyActivityNew.this, R.drawable.toggle_button_selected_bg));
                codeTab.setAlpha(0.5f);
                emailTab.setAlpha(1f);
                codeTab.setTextColor(getResources().getColor(R.color.semi_black));
                emailTab.setTextColor(getResources().getColor(R.color.white));

                emailMode = true;
            }
        });

        codeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailTab.setBackground(ContextCompat.getDrawable(EmailVerifyActivityNew.this, R.drawable.toggle_button_bg));
                codeTab.setBackground(ContextCompat.getDrawable(EmailVerifyActivityNew.this, R.drawable.toggle_button_selected_bg));

                emailTab.setAlpha(0.5f);
                codeTab.setAlpha(1f);
                codeTab.setTextColor(getResources().getColor(R.color.white));
                emailTab.setTextColor(getResources().getColor(R.color.semi_black));

                emailMode = false;
            }
        });

    }

    /**
     * Returns true for every item, so all menu selections are consumed here; only Home acts, by
     * behaving like Back.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {

            // A grant for request 5 with exactly one result reruns confirmEmail; a denial or an
            // empty, cancelled result does nothing.
            case 5: {
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    confirmEmail();
                }
            }
            // The break sits outside the case braces, so case 5 ends here and never falls into the
            // default branch.
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Checks the confirmed address and routes on the integer from EmailVerification: 1 opens the
     * password screen, 0 opens the family-not-available screen, and -1 shows an error toast.
     */
    public class EmailAvailableRequest extends AsyncTask<Void, Void, Integer> {
        public AlertDialog progressDialog;


        @Override
        public final void onPreExecute() {

            progressDialog = CustomProgressDialog.showProgressDialog(EmailVerifyActivityNew.this,
                    resources.getString(R.string.please_wait));

        }

        @Override
        public final void onProgressUpdate(Void... values) {
        }

        @Override
        public final Integer doInBackground(Void... params) {
            // Uses the activity's email field, which confirmEmail sets before this task is
            // started.
            int result = new EmailVerification(email).verifyEmail();
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.write(Log.DEBUG, "result : " + result);
            return result;
        }

        @Override
        public final void onPostExecute(Integer result) {
            // The dialog is dismissed only while the activity is still alive; navigation and the
            // toast below run either way.
            if (!Helper.isActivityGone(EmailVerifyActivityNew.this)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            Intent intent = null;
            if (result != -1) {
                if (result == 1) {
                    intent = new Intent(EmailVerifyActivityNew.this, LoginPasswordActivityNew.class);
                } else if (result == 0) {
                    intent = new Intent(EmailVerifyActivityNew.this, FamilyNotAvailableActivityNew.class);
                    // Only the not-available screen gets the address, under the EMAILID extra.
                    intent.putExtra("EMAILID", email);
                }

                startActivity(intent);
                finish();
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.err_fetching_family_detail),
                        Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Fetches family details for the given address and then authorizes, giving onPostExecute 200
     * on full success and another value otherwise.
     */
    public class AutoFamilyDetailRequest extends AsyncTask<Void, Void, Integer> {
        public String email = "";

        public AutoFamilyDetailRequest(String email) {
            this.email = email;
        }

        public AlertDialog progressDialog;

        @Override
        public final void onPreExecute() {
            progressDialog = CustomProgressDialog.showProgressDialog(EmailVerifyActivityNew.this,
                    resources.getString(R.string.please_wait));
        }

        @Override
        public final void onProgressUpdate(Void... values) {
        }

        @Override
        public final Integer doInBackground(Void... params) {
            // Authorization runs only after a 200 fetch; any other fetch code becomes -1. For
            // example, a 404 becomes -1, which leads to the error toast.
            int result = new AutoFamilyDetails(email).fetchFamilyDetails();
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.write(Log.DEBUG, "result : " + result);
            if (result == 200) {
                // The authorize result is returned as it is, so only a 200 from it counts as
                // success in onPostExecute.
                result = net.zaldavik.android.core.Authorize.authorize(3, false);
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.write(Log.DEBUG, "result : " + result);
            } else {
                result = -1;
            }
            return result;
        }

        @Override
        public final void onPostExecute(Integer result) {
            if (!Helper.isActivityGone(EmailVerifyActivityNew.this)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // On success, the home screen's setup check is turned off, any open
            // CreateJoinFamilyActivity is closed, and default quick notes are inserted before the
            // profile editor opens and this screen finishes.
            if (result == 200) {
                HomeFragment.skipSetupCheck = true;
                if (CreateJoinFamilyActivity.instance != null) {
                    CreateJoinFamilyActivity.instance.finish();
                }
                DatabaseInterface.insertDefaultQuickNotes();
                startActivity(new Intent(EmailVerifyActivityNew.this, EditProfileActivityNew.class));
                finish();
            } else {
                Toast.makeText(EmailVerifyActivityNew.this, R.string.err_verifying_family, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A network that is still connecting counts as available; no active network gives false.
     */
    public final boolean isNetworkAvailable() {
        // returns true if the device network connection is available
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Copies the input into the email field first, so EmailAvailableRequest sees the text as it
     * was when the user confirmed it.
     */
    public final void confirmEmail() {
        email = emailInput.getText().toString();
        if (email.equalsIgnoreCase("")) {
            Helper.showSnackbar(rootLayout, resources.getString(R.string.err_empty_email));
        } else if (!email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$")) {
            Helper.showSnackbar(rootLayout, resources.getString(R.string.err_invalid_email));
        } else {

            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(EmailVerifyActivityNew.this);

            // The @registeredEmail placeholder in the string resource is replaced by the typed
            // address, and the result is shown as HTML.
            String message = resources.getString(R.string.msg_confirm_email).replace("@registeredEmail", email);

            ((MaterialAlertDialogBuilder) alertDialog.setCancelable(false)
                    .setMessage(Html.fromHtml(message))
                    .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Saved under the emailid key, which is separate from the
                            // memberEmailID key used by the email-mode path.
                            Config.setString("emailid", email);
                            if (isNetworkAvailable()) {
                                new EmailAvailableRequest().execute();
                            } else {
                                Helper.showSettingsDialog(EmailVerifyActivityNew.this);
                            }
                        }
                    })
                    .setNegativeButton(resources.getString(R.string.edit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Edit only closes the dialog and leaves the typed text in place; the
                            // dialog cannot be dismissed any other way because it is not
                            // cancelable.
                            dialog.cancel();
                        }
                    }))
                    .create().show();

        }
    }


}
