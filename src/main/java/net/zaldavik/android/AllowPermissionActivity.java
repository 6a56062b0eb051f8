/*
 * Gates joining a family by invitation code behind location permission, plus notification
 * permission on API 33 and up, and then routes the user to the next screen. onCreate reads the
 * referral extras. If no request is needed and background location is already held, it goes
 * straight to processInvitation; otherwise it builds the permission screen and fills
 * requiredPermissions. Button clicks, onResume and permission results all refresh the screen
 * through refreshPermissionUi and, once permissions are settled, call processInvitation.
 * processInvitation checks the code against locally stored families and a configured limit. It
 * then switches the active family, submits the code through the sendInvitedCode task, or starts
 * the screen chosen by buildNextIntent and finishes.
 */
package net.zaldavik.android;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.InvitationCode;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.PermissionManager;

public class AllowPermissionActivity extends AppCompatActivity implements View.OnClickListener {
    public static final int initialStatus = 0;
    /**
     * Empty until onCreate copies the matching extra; processInvitation treats an empty invitation
     * code as no invitation at all.
     */
    public String referredFamilyId = "";
    public String referredMemberId = "";
    /**
     * These stay null when onCreate takes the fast path, and refreshPermissionUi uses the null
     * location icon to detect that case; the notification icon is looked up only on API 33 and up.
     */
    public ImageView mNoticationStatusIcon, mLocationStatusIcon;
    public Button mPermissionAllowButton, mPermissionDenyButton;
    public String referredInvitationCode = "";
    /**
     * Filled only when the permission screen is shown: fine and coarse location always, plus
     * POST_NOTIFICATIONS on API 33 and up; on the fast path it stays empty.
     */
    public final ArrayList<String> requiredPermissions = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int currentApiVersion = Build.VERSION.SDK_INT;

        Window window = AllowPermissionActivity.this.getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor exists only from Lollipop, so the bar colour is applied only there.
        if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.blue_color_picker_el));
        }
        setContentView(R.layout.activity_allow_permission);
        // Each extra is copied only when its key is present, so a missing key keeps the empty
        // default.
        Bundle extr = getIntent().getExtras();
        if (extr != null) {
            if (extr.containsKey("referred_family_id")) {
                referredFamilyId = extr.getString("referred_family_id");
            }
            if (extr.containsKey("referred_member_id")) {
                referredMemberId = extr.getString("referred_member_id");
            }
            if (extr.containsKey("referred_invitation_code")) {
                referredInvitationCode = extr.getString("referred_invitation_code");
            }
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "referredFamilyID: [" + referredFamilyId + "], referredInvitationCode: [" + referredInvitationCode + "], referredMemberID: [" + referredMemberId + "]");
            }
        }
        // On this path no views are looked up, so later refreshPermissionUi calls return early and
        // the activity goes directly to the invitation logic.
        if (!PermissionManager.needsPermissionRequest() && PermissionManager.hasBackgroundLocationPermission(AllowPermissionActivity.this)) {
            processInvitation();
        } else {
            mLocationStatusIcon = findViewById(R.id.location_status_icon);
            // The second permission card and its status icon are shown only where notification
            // posting is a runtime permission (API 33).
            if (currentApiVersion >= 33) {
                CardView cardView = findViewById(R.id.permission_line_2);
                cardView.setVisibility(View.VISIBLE);
                mNoticationStatusIcon = findViewById(R.id.notification_status_icon);
            }
            mPermissionAllowButton = findViewById(R.id.permission_allow);
            mPermissionAllowButton.setOnClickListener(this);
            mPermissionDenyButton = findViewById(R.id.permission_deny);
            mPermissionDenyButton.setOnClickListener(this);

            requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (currentApiVersion >= 33) {
                requiredPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Submits an invitation code off the main thread and, if that succeeds, authorizes the user;
     * the integer status drives navigation in onPostExecute, where 200 means success.
     */
    public class sendInvitedCode extends AsyncTask<Void, Void, Integer> {
        public final ProgressDialog progressDialog;
        public String invitationCode = "";

        public sendInvitedCode(String iCode) {
            progressDialog = new ProgressDialog(AllowPermissionActivity.this);
            this.invitationCode = iCode;
        }

        @Override
        public final void onPreExecute() {
            progressDialog.setTitle(getResources().getString(R.string.sign_in_status));
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss the dialog and interact with the screen
            // while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        public final Integer doInBackground(Void... voids) {
            // Only an invite result of 200 triggers authorization, whose result replaces it, so
            // the returned status comes from the last step reached: an invite of 409 returns 409,
            // while an invite of 200 followed by an authorize result of 500 returns 500.
            int status = 0;
            InvitationCode iCode = new InvitationCode(this.invitationCode);
            status = iCode.submitInvitationCode();
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result invite : " + status);
            }
            if (status == 200) {
                status = Authorize.authorize(3, false);
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "result auth : " + status);
                }
            }
            return status;
        }

        @Override
        public final void onProgressUpdate(Void... voids) {

        }

        @Override
        public final void onPostExecute(Integer status) {
            // Only a 200 from both steps counts as joining: default quick notes are inserted,
            // profile editing opens and the join event is logged.
            if (status == 200) {
                DatabaseInterface.insertDefaultQuickNotes();
                startActivity(new Intent(AllowPermissionActivity.this, EditProfileActivity.class));
                finish();
                AnalyticsHelper.logEvent2(AllowPermissionActivity.this, "Join_Family", null);
            } else {
                // Failures go to the buildNextIntent screen tagged "splashscreen"; 409 and 486
                // become boolean extras for that screen, 500 also shows a toast here, and any
                // other status just navigates.
                Intent intent = buildNextIntent();
                intent.putExtra(FamilyContant.tag, "splashscreen");
                if (status == 409) {
                    intent.putExtra("invalid_invitation_code", true);
                } else if (status == 486) {
                    intent.putExtra("reached_max_member_limit", true);
                } else if (status == 500) {
                    Toast.makeText(AllowPermissionActivity.this, R.string.technical_problem, Toast.LENGTH_LONG).show();
                }
                startActivity(intent);
                finish();
            }

            // finish() has already been called on both paths; a finishing activity still
            // dismisses its dialog until it is destroyed.
            if (!AllowPermissionActivity.this.isDestroyed() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshPermissionUi();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.permission_allow:
                // Starts true and becomes false if any required permission reports that a
                // rationale should be shown; when it stays true and a request is needed, the
                // system request is made, otherwise the invitation is processed directly.
                boolean isPermanentlyDenied = true;
                for (int i = 0; i < requiredPermissions.size(); i++) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AllowPermissionActivity.this,
                            requiredPermissions.get(i)))
                        isPermanentlyDenied = false;
                }
                if (PermissionManager.needsPermissionRequest() && isPermanentlyDenied) {
                    PermissionManager.requestMissingPermissions(AllowPermissionActivity.this);
                } else {
                    processInvitation();
                }
                break;
            case R.id.permission_deny:
                // Opens this app's system details page so permissions can be granted by hand;
                // onResume refreshes the screen on return.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                break;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "onRequestPermissionsResult :: requestCode : " + requestCode + " , permissions : " + permissions.length + " , grantResults : " + grantResults.length);
        }
        // Refreshed before the routing decision so the icons show the result even when the
        // activity stays open.
        refreshPermissionUi();

        // allowed counts granted permissions; denied counts ungranted ones that still report a
        // rationale. An ungranted permission without a rationale is counted in neither, so the sum
        // reaches the list size only when there are none. Example on API 33: fine and coarse
        // granted, notifications refused once with rationale true, gives 2 + 1 = 3, which equals
        // the size and continues.
        int allowed = 0;
        int denied = 0;
        for (int i = 0; i < requiredPermissions.size(); i++) {
            int hasPermissions = ContextCompat.checkSelfPermission(AllowPermissionActivity.this, requiredPermissions.get(i));
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "Permission: " + requiredPermissions.get(i) + " -> status: " + hasPermissions);
            }
            if (hasPermissions != PackageManager.PERMISSION_GRANTED) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Deny/NeverAsk for permission: " + requiredPermissions.get(i) + " -> " + ActivityCompat.shouldShowRequestPermissionRationale(AllowPermissionActivity.this, requiredPermissions.get(i)));
                }
                if (ActivityCompat.shouldShowRequestPermissionRationale(AllowPermissionActivity.this, requiredPermissions.get(i))) {
                    denied++;
                }
            } else {
                allowed++;
            }
        }
        if ((allowed + denied) == requiredPermissions.size()) {
            // Holding foreground location without background location shows the
            // background-location dialog instead of continuing; in every other case the invitation
            // is processed.
            if (PermissionManager.hasLocationPermission(AllowPermissionActivity.this) && !PermissionManager.hasBackgroundLocationPermission(this)) {
                PermissionManager.showBackgroundLocationDialog(this);
            } else {
                processInvitation();
            }
        } else if (denied > 0) {
            // Reached when some permission is ungranted without a rationale and at least one other
            // was refused with a rationale; the deny button then offers the settings page.
            mPermissionDenyButton.setVisibility(View.VISIBLE);
        }
    }

    public final void refreshPermissionUi() {
        // Views are only set up when permissions still have to be requested
        if (mLocationStatusIcon == null) {
            return;
        }
        if (PermissionManager.hasLocationPermission(this) && PermissionManager.hasBackgroundLocationPermission(AllowPermissionActivity.this)) {
            mLocationStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.grant_permission));
        } else
            mLocationStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.denied_permission));

        int currentApiVersion = Build.VERSION.SDK_INT;
        // Matches the API check in onCreate that looks up the notification icon, so that view is
        // non-null here.
        if (currentApiVersion >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionManager.hasNotificationPermission(this)) {
                mNoticationStatusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.grant_permission));
            } else {
                mNoticationStatusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.denied_permission));
            }
        }

        if (currentApiVersion >= Build.VERSION_CODES.TIRAMISU) {
            // Once the required permissions are held, the allow button reads "back" and the deny
            // button is hidden; pressing it then calls processInvitation unless a request is still
            // needed.
            if (PermissionManager.hasLocationPermission(this) && PermissionManager.hasNotificationPermission(this)) {
                mPermissionAllowButton.setText(getResources().getString(R.string.back));
                mPermissionDenyButton.setVisibility(View.GONE);
            } else {
                mPermissionAllowButton.setText(getResources().getString(R.string.allow_req));
                // The deny button is made visible if any required permission reports a rationale;
                // this branch never hides it, so an earlier VISIBLE state remains.
                for (int i = 0; i < requiredPermissions.size(); i++) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AllowPermissionActivity.this,
                            requiredPermissions.get(i))) {
                        mPermissionDenyButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (PermissionManager.hasLocationPermission(this)) {
                mPermissionAllowButton.setText(getResources().getString(R.string.back));
                mPermissionDenyButton.setVisibility(View.GONE);
            } else {
                mPermissionAllowButton.setText(getResources().getString(R.string.allow_req));
                for (int i = 0; i < requiredPermissions.size(); i++) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AllowPermissionActivity.this,
                            requiredPermissions.get(i))) {
                        mPermissionDenyButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Authenticated users with the "ismemberadded" flag go to the family view, authenticated users
     * without it go to profile editing, and anyone else goes to create or join a family. The
     * caller adds any extras and starts the intent.
     */
    public final Intent buildNextIntent() {
        Intent intent;
        if (Authorize.isAuthenticated()) {
            boolean isNewUser = Config.getBoolean2("ismemberadded");
            if (isNewUser) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Already isAuthenticated");
                }
                intent = new Intent(this, FamilyViewActivity.class);
            } else {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Already isAuthenticated but add member");
                }
                intent = new Intent(this, EditProfileActivity.class);
            }
        } else {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "Not isAuthenticated");
            }
            intent = new Intent(this, CreateJoinFamilyActivity.class);
        }
        return intent;
    }

    public final void processInvitation() {
        if (!TextUtils.isEmpty(referredInvitationCode)) {
            // Only six-character codes go further; a non-empty code of any other length leaves the
            // activity open with no action.
            if (referredInvitationCode.length() == 6) {
                boolean isContain = false;
                // The code at a given position here is paired with the family id at the same
                // position of getFamilyList(1) in the existing-family branch below.
                ArrayList<String> fCode = DatabaseInterface.getFamilyList(2);
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "fCode size : " + fCode.size() + " , " + fCode);
                }

                // The "maxfamilyfp" limit is parsed on each check. With a limit of 5: 4 stored
                // codes and a new code submits it; 5 stored and a new code fails the inner check
                // and reports reached_max_family_limit; 5 stored and an already-stored code
                // switches to that family; 6 stored takes the outer else with the same extra.
                if (fCode.size() <= Integer.parseInt(Config.getString2("maxfamilyfp"))) {
                    String invitedCode = this.referredInvitationCode;
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "invitedCode : " + invitedCode + " , isContain : " + fCode.contains(invitedCode.toUpperCase()));
                    }
                    // Matching upper-cases only the invited code, so the stored codes are compared
                    // exactly as returned.
                    if (fCode.size() > 0 && fCode.contains(invitedCode.toUpperCase())) {
                        isContain = true;
                    }
                    if (!isContain) {
                        if (fCode.size() < Integer.parseInt(Config.getString2("maxfamilyfp"))) {
                            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                            // The task is started only when a network is connected or connecting;
                            // otherwise the settings dialog is shown and the activity stays open.
                            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                            if (isConnected) {
                                new sendInvitedCode(invitedCode).execute();
                            } else {
                                Helper.showSettingsDialog(AllowPermissionActivity.this);
                            }

                        } else {
                            Intent intent = buildNextIntent();
                            intent.putExtra("reached_max_family_limit", true);
                            startActivity(intent);
                            finish();
                        }
                    } else {//existing
                        // A stored code makes that family active and navigates, but only for an
                        // authenticated user; otherwise nothing happens and the activity stays
                        // open.
                        if (Authorize.isAuthenticated()) {
                            // fCode.indexOf cannot return -1 here, because isContain was set only
                            // after contains succeeded for the same upper-cased code.
                            String familyId = (String) DatabaseInterface.getFamilyList(1).get(fCode.indexOf(invitedCode.toUpperCase()));
                            if (LogWriter.isLoggable(Log.INFO)) {
                                LogWriter.log(Log.DEBUG, "FamilyId of Invitation code " + invitedCode + " is " + familyId);
                            }
                            if (!TextUtils.isEmpty(familyId))
                                DatabaseInterface.changeActiveFamily(familyId);
                            Intent intent = buildNextIntent();
                            startActivity(intent);
                            finish();
                        }
                    }
                } else {
                    Intent intent = buildNextIntent();
                    intent.putExtra("reached_max_family_limit", true);
                    startActivity(intent);
                    finish();
                }
            }
        } else {
            // With no invitation code, the optional "TYPE" extra is passed on under
            // FamilyContant.tag to the create-or-join screen, and this activity finishes.
            Bundle extras = getIntent().getExtras();
            String type = "";
            if (extras != null) {
                type = extras.getString("TYPE");
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "type :: " + type);
                }
            }
            Intent intent = new Intent(this, CreateJoinFamilyActivity.class);
            if (!TextUtils.isEmpty(type)) {
                intent.putExtra(FamilyContant.tag, type);
            }
            startActivity(intent);
            finish();
        }
    }

}
