/*
 * Lets a user join an existing family with a six-character invitation code, typed in or filled in
 * from the first path segment of the launching URI. A submit click trims the field and, at exactly
 * six characters, stores it in invitedCode and opens a confirmation dialog. The dialog's yes
 * button either switches to a family already stored locally under that code or, when a network is
 * up, runs sendInvitedCode in the background. That task submits the code, authorizes only after a
 * 200 response, and onPostExecute moves on to profile editing or shows a message for the returned
 * status.
 */
package net.zaldavik.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.InvitationCode;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

public class JoinFamilyByCodeActivity extends BaseAppCompatActivity
        implements View.OnClickListener {

    /**
     * Holds the code from the latest valid submit click; showConfirmDialog, the confirm listener
     * and sendInvitedCode all read this field rather than the text box, so edits typed after
     * submitting are not seen until the next submit.
     */
    public String invitedCode;
    public EditText codeInput;
    /**
     * Resolved through the application context when the activity object is constructed, so every
     * string here comes from app-wide resources rather than the activity's own.
     */
    public final Resources resources = FamilyContant.appContext.getResources();
    /**
     * Size threshold for the stored code list in the confirm listener: a list of size 0 or less
     * always goes to the server.
     */
    public static final int defaultCount = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_family_by_code);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_logo);

        Button btnCreate = findViewById(R.id.btn_create_family);
        Button btnSubmit = findViewById(R.id.btn_submit);
        codeInput = findViewById(R.id.et_family_code);

        btnCreate.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        // A URI whose path is /ABC123/x yields segments [ABC123, x]; only the first segment is
        // used, and it merely fills the box, so the user still has to press submit.
        Uri data = getIntent().getData();
        if (data != null && !data.getPathSegments().isEmpty()) {
            List<String> map = data.getPathSegments();
            String invitationCode = map.get(0);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log("invitation code : ", invitationCode, Log.DEBUG);
            }
            codeInput.setText(invitationCode);
        }
        AnalyticsHelper.setCurrentScreen2(this, "JoinFamilyByCodeActivity");
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow acts like back; every item returns true, so none is passed to the
        // superclass.
        if (id == android.R.id.home) {

            onBackPressed();
        }
        return true;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        Arrays.toString(permissions);
        Arrays.toString(grantResults);
        // For request 5, exactly one granted result reopens the confirmation dialog with the
        // current invitedCode; an empty or denied result returns without calling super.
        switch (requestCode) {
            case 5:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showConfirmDialog();
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        // Create-family starts the other screen and finishes this one, so back does not return
        // here.
        if (v.getId() == R.id.btn_create_family) {
            startActivity(new Intent(this, CreateFamilyActivity.class));
            finish();
        }
        if (v.getId() == R.id.btn_submit) {
            // Trimming first means surrounding spaces do not count toward the six characters.
            invitedCode = Shortcuts.trimmedText(codeInput);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "invitedCode : " + invitedCode + " and length : " + invitedCode.length());
            }
            // Length is the only check: "ab12cd" opens the dialog, "ab12c" sets the error on the
            // field; case is left as typed and only upper-cased later for display and lookup.
            if (invitedCode.length() == 6) {
                showConfirmDialog();
            } else {
                codeInput.setError(resources.getString(R.string.lbl_invitation_code_length_error));
            }
        }
    }

    public final void showConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The message resource contains the literal placeholder xxxxxx, replaced by the
        // upper-cased code before HTML rendering; setCancelable(false) means only the two buttons
        // close the dialog.
        alertDialogBuilder.setCancelable(false).setMessage(Html.fromHtml(resources.getString(R.string.msg_invitation_confirm).replace("xxxxxx", invitedCode.toUpperCase())))
                .setPositiveButton(resources.getString(R.string.lbl_yes),
                        new ConfirmJoinClickListener(this)).setNegativeButton(resources.getString(R.string.lbl_no),
                new CancelJoinClickListener());
        alertDialogBuilder.create().show();

    }

    /**
     * Non-static inner task so it can read invitedCode and start or finish the enclosing activity;
     * network work runs in doInBackground and the int status comes back to onPostExecute on the
     * main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class sendInvitedCode extends AsyncTask<Void, Void, Integer> {

        /**
         * Built together with the task and tied to this activity; shown in onPreExecute and
         * dismissed in onPostExecute.
         */
        public final ProgressDialog progressDialog = new ProgressDialog(JoinFamilyByCodeActivity.this);

        @Override
        public final void onPreExecute() {
            progressDialog.setTitle(resources.getString(R.string.lbl_authentication));
            progressDialog.setMessage(resources.getString(R.string.lbl_contact_family_member));
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot leave the wait before a result arrives.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public final void onProgressUpdate(Void... values) {    }

        @Override
        public final Integer doInBackground(Void... params) {

            InvitationCode verifyInvitationCode = new InvitationCode(invitedCode);
            // The submit status is kept unless it is 200; then the authorization status replaces
            // it, so onPostExecute sees the authorization result on success and the submit result
            // otherwise.
            int result = verifyInvitationCode.submitInvitationCode();
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log("result invite : ", result, Log.DEBUG);
            }
            if (result == 200) {
                result = Shortcuts.authorize(3, false);
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    Shortcuts.log("result auth : ", result, Log.DEBUG);
                }
            }
            return result;
        }

        @Override
        public final void onPostExecute(Integer result) {
            JoinFamilyByCodeActivity activity = JoinFamilyByCodeActivity.this;
            // Dismisses only while the activity still exists and the dialog is visible, so a
            // finished activity's window is not touched.
            if (!Helper.isActivityGone(activity) && (progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
            }

            // Success marks a first entry, finishes a still-open CreateJoinFamilyActivity, seeds
            // default quick notes, then replaces this screen with profile editing.
            if (result == HttpURLConnection.HTTP_OK) {
                FamilyViewActivity.isUserEnterFirstTime = true;
                if (CreateJoinFamilyActivity.instance != null) {
                    (CreateJoinFamilyActivity.instance).finish();
                }
                DatabaseInterface.insertDefaultQuickNotes();
                startActivity(new Intent(JoinFamilyByCodeActivity.this, EditProfileActivity.class));
                finish();
            } else if (result == 409) {
                // 409 shows the already-linked message and 486 the missing-invitation message;
                // both keep the user on this screen to try again.
                Helper.showMessageDialog(2, JoinFamilyByCodeActivity.this, "", getResources().getString(R.string.msg_device_already_linked));
            } else if (result == 486) {
                Helper.showMessageDialog(2, JoinFamilyByCodeActivity.this, "", getResources().getString(R.string.msg_invitation_not_exist));
            } else if (result == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                Toast.makeText(getApplicationContext(), R.string.msg_something_went_wrong, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Static and holds no activity reference; cancel just closes the dialog.
     */
    static class CancelJoinClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    }

    /**
     * Static, so the activity is passed in explicitly from showConfirmDialog and used for
     * invitedCode, navigation and system services.
     */
    static class ConfirmJoinClickListener implements DialogInterface.OnClickListener {
        public final JoinFamilyByCodeActivity activity;

        public ConfirmJoinClickListener(JoinFamilyByCodeActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int id) {
            ArrayList<String> fCode = DatabaseInterface.getFamilyList(2);
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "fCode size : " + fCode.size() + " , " + fCode);
            }
            // The server is contacted when the stored list is empty or lacks the upper-cased code;
            // e.g. list [ABC123] with code "abc123" matches locally and skips the network.
            if (fCode.size() <= JoinFamilyByCodeActivity.defaultCount || !fCode.contains(activity.invitedCode.toUpperCase())) {
                NetworkInfo activeNetwork = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // Any connected or connecting network counts, whatever its type.
                boolean isWifiConn = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                if (isWifiConn) {
                    activity.new sendInvitedCode().execute(new Void[0]);
                } else {
                    Helper.showSettingsDialog(activity);
                }
            } else if (Authorize.isAuthenticated()) {
                String activeFamilyID = FamilyContant.activeFamilyId;
                ArrayList<String> familyList = DatabaseInterface.getFamilyList(1);
                // Reads the family ID at the same index the code has in the code list, so both
                // lists must keep matching order; e.g. the code at index 1 selects the second ID.
                activeFamilyID = familyList.get(fCode.indexOf(activity.invitedCode.toUpperCase()));
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Familyid of Invitation code " + activity.invitedCode + " is " + activeFamilyID);
                }
                // An empty ID leaves the active family as it is, but navigation below still
                // happens.
                if (!TextUtils.isEmpty(activeFamilyID)) {
                    DatabaseInterface.changeActiveFamily(activeFamilyID);
                }
                // The stored ismemberadded flag picks the destination: the family view when set,
                // profile editing otherwise; both finish this screen.
                if (Config.getBoolean2("ismemberadded")) {
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "Already isAuthenticated");
                    }
                    activity.startActivity(new Intent(activity, FamilyViewActivity.class));
                    activity.finish();
                } else {
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "Already isAuthenticated but add member");
                    }
                    activity.startActivity(new Intent(activity, EditProfileActivity.class));
                    activity.finish();
                }
            }
        }
    }
}
