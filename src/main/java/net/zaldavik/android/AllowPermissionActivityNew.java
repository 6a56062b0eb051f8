/*
 * Gates the app's entry flow on location permission (and, from Android 13, notification
 * permission), then routes the user onward. onCreate reads referral extras, then either calls
 * proceed at once or wires the two buttons and fills permissionList. Button clicks and permission
 * results feed back into proceed, while updateButtonState keeps the button text and
 * settings-button visibility in step on every resume and permission result. proceed either opens
 * the screen chosen by getNextIntent, switches the active family for an invitation code already
 * stored, or runs sendInvitedCode, whose server result picks the next screen and its extras.
 */
package net.zaldavik.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.InvitationCode;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.PermissionManager;

public class AllowPermissionActivityNew extends AppCompatActivity implements View.OnClickListener {

    public static final int DEFAULT_CODE = 0;
    /**
     * Holds permission name strings, filled only in onCreate's permission-needed branch; when
     * onCreate proceeds straight away it stays empty, so the loops over it do nothing.
     */
    public final ArrayList permissionList = new ArrayList();
    public MaterialButton firstButton, secondButton;
    /**
     * Referral values default to empty strings so proceed can test them with TextUtils.isEmpty
     * even when no extras arrived.
     */
    public String referredMemberId = "";
    public String referredFamilyId = "";
    public String referredInvitationCode = "";


    public AllowPermissionActivityNew() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // hasPermission turns false as soon as any listed permission would show a rationale,
        // meaning the user has denied it before; in that case, or when no request is pending, the
        // click goes straight to proceed instead of asking again.
        if (id == R.id.allowPermission) {
            boolean hasPermission = true;
            for (int i = 0; i < permissionList.size(); i++) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, (String) permissionList.get(i))) {
                    hasPermission = false;
                }
            }
            if (PermissionManager.needsPermissionRequest() && hasPermission) {
                PermissionManager.requestMissingPermissions(this);
            } else {
                proceed();
            }
        } else if (id == R.id.settingPermission) {
            // Opens this app's system details page, where a permission denied without a rationale
            // can still be granted by hand.
            final Intent i = new Intent();
            i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            i.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(i);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Clears the translucent status flag and lets the window draw the bar background, so the
        // colour set next actually shows.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.white_color_pure));

        setContentView(R.layout.allow_permission_new);
        final Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("referred_family_id")) {
                referredFamilyId = b.getString("referred_family_id");
            }
            if (b.containsKey("referred_member_id")) {
                referredMemberId = b.getString("referred_member_id");
            }
            if (b.containsKey("referred_invitation_code")) {
                referredInvitationCode = b.getString("referred_invitation_code");
            }
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "referredFamilyID: [" + referredFamilyId
                        + "], referredInvitationCode: [" + referredInvitationCode
                        + "], referredMemberID: [" + referredMemberId + "]");
            }
        }

        // Background location counts on its own: even with every runtime permission granted, a
        // missing background grant keeps the user on this screen.
        boolean permissionNeeded = PermissionManager.needsPermissionRequest() || !PermissionManager.hasBackgroundLocationPermission(this);
        if (!permissionNeeded) {
            // Proceeding here skips the button setup, so firstButton and secondButton stay null,
            // and updateButtonState must keep its null checks.
            proceed();
        } else {

            ImageView locationImage = findViewById(R.id.locationImage);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ((CardView) findViewById(R.id.cardView)).setVisibility(View.VISIBLE);
                ImageView notificationImage = findViewById(R.id.notificationImage);
            }

            firstButton = findViewById(R.id.allowPermission);
            firstButton.setOnClickListener(this);

            secondButton = findViewById(R.id.settingPermission);
            secondButton.setOnClickListener(this);

            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            // The notification permission is only added on Android 13 and up, matching the extra
            // card shown above and the extra check in updateButtonState.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "onRequestPermissionsResult :: requestCode : " + requestCode + " , permissions : "
                    + permissions.length + " , grantResults : " + grantResults.length);
        }

        // The state is recomputed from the current grants rather than from grantResults, so it
        // also reflects permissions the user changed outside this request.
        updateButtonState();

        int grantedCount = 0;
        int rationaleCount = 0;

        for (int i = 0; i < permissionList.size(); i++) {
            int status = ContextCompat.checkSelfPermission(this, (String) permissionList.get(i));
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "Permission: " + permissionList.get(i) + " -> status: " + status);
            }
            if (status != PackageManager.PERMISSION_GRANTED) { // perm not granted
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Deny/NeverAsk for permission: " + permissionList.get(i)
                            + " -> " + ActivityCompat.shouldShowRequestPermissionRationale(this, (String) permissionList.get(i)));
                }
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, (String) permissionList.get(i))) { // check deny/never ask
                    rationaleCount++;
                }
            } else { // perm already granted
                grantedCount++;
            }
        }

        // Moves on when every permission is either granted or denied with a rationale still
        // showable. For example, with three permissions, two granted and one denied with a
        // rationale, 2 + 1 == 3 passes; if the third gives no rationale, 2 + 0 != 3 fails and
        // rationaleCount is 0, so neither button changes.
        if (grantedCount + rationaleCount == permissionList.size()) {
            // Foreground location without background location triggers the background dialog
            // first; proceed only runs when both are settled.
            if (PermissionManager.hasLocationPermission(this) && !PermissionManager.hasBackgroundLocationPermission(this)) {
                PermissionManager.showBackgroundLocationDialog(this);
            } else {
                proceed();
            }
        } else if (rationaleCount > 0) {
            secondButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Runs on every return to the screen, such as coming back from the settings page, so the
        // buttons match grants made there.
        updateButtonState();
    }

    /**
     * Picks the next screen from login state: authenticated with the ismemberadded flag goes to
     * the family view, authenticated without it goes to profile editing, and anyone else goes to
     * the create-or-join screen.
     */
    public final Intent getNextIntent() {
        Intent intent;
        if (Authorize.isAuthenticated()) {
            if (Config.getBoolean2("ismemberadded")) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Already isAuthenticated");
                }
                intent = new Intent(this, FamilyViewActivityNew.class);
            } else {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Already isAuthenticated but add member");
                }
                intent = new Intent(this, EditProfileActivityNew.class);
            }
        } else {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "Not isAuthenticated");
            }
            intent = new Intent(this, CreateJoinFamilyActivityNew.class);
        }
        return intent;
    }

    public final void proceed() {
        // With an invitation code, only a six-character code is acted on. Without one, the user
        // always goes to the create-or-join screen, forwarding any TYPE extra.
        if (!TextUtils.isEmpty(referredInvitationCode)) {
            String invitedCode = referredInvitationCode;
            if (invitedCode.length() == 6) {
                ArrayList fCode = DatabaseInterface.getFamilyList(2);
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "fCode size : " + fCode.size() + " , " + fCode);
                }
                // Compares the stored family count with the maxfamilyfp limit. With a limit of 3,
                // a count of 4 jumps to the limit branch; a count of 3 gets through here but falls
                // to the limit branch below unless the code is already stored.
                if (fCode.size() <= Integer.parseInt(Config.getString2("maxfamilyfp"))) {
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "invitedCode : " + invitedCode + " , isContain : " + (fCode.contains(invitedCode.toUpperCase())));
                    }
                    // Codes are stored upper-case, so the typed code is upper-cased before the
                    // lookup.
                    if ((fCode.size() > 0 && fCode.contains(invitedCode.toUpperCase()))) {
                        if (Authorize.isAuthenticated()) {
                            ArrayList familyn = DatabaseInterface.getFamilyList(1);
                            // Looks up the family id at the same position the code holds in the
                            // code list, so getFamilyList(1) and getFamilyList(2) must return
                            // entries in the same order.
                            String famId = (String) familyn.get(fCode.indexOf(invitedCode.toUpperCase()));
                            if (LogWriter.isLoggable(Log.INFO)) {
                                LogWriter.log(Log.DEBUG, "FamilyId of Invitation code " + invitedCode + " is " + famId);
                            }
                            if (!TextUtils.isEmpty(famId)) {
                                DatabaseInterface.changeActiveFamily(famId);
                            }
                            startActivity(getNextIntent());
                            finish();
                        }
                    } else {
                        // Strictly below the limit leaves room for one more family, so only then
                        // is the code sent to the server; without a connection the settings dialog
                        // is shown and this screen stays open.
                        if (fCode.size() < Integer.parseInt(Config.getString2("maxfamilyfp"))) {
                            NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                            if (isConnected) {
                                new sendInvitedCode(invitedCode).execute();
                            } else {
                                Helper.showSettingsDialog(this);
                            }
                        } else {
                            startActivity(getNextIntent().putExtra("reached_max_family_limit", true));
                            finish();
                        }
                    }
                } else {
                    startActivity(getNextIntent().putExtra("reached_max_family_limit", true));
                    finish();
                }
            }
        } else {
            String type = "";
            Bundle data = getIntent().getExtras();
            if (data != null) {
                type = data.getString("TYPE");
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "type :: " + type);
                }
            }

            final Intent in = new Intent(this, CreateJoinFamilyActivityNew.class);
            if (!TextUtils.isEmpty(type)) {
                in.putExtra(FamilyContant.INTENT_TYPE, type);
            }
            startActivity(in);
            finish();
        }
    }

    /**
     * Treats permission as complete when location is granted, plus notifications on Android 13 and
     * up. Complete state swaps in the other allow label and hides the settings button. Otherwise
     * the settings button appears if any listed permission would show a rationale.
     */
    public final void updateButtonState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionManager.hasLocationPermission(this) && PermissionManager.hasNotificationPermission(this)) {
                if (firstButton != null) {
                    firstButton.setText(getResources().getString(R.string.btnSpanish_Allow));
                }
                if (secondButton != null) {
                    secondButton.setVisibility(View.GONE);
                }
            } else {
                if (firstButton != null) {
                    firstButton.setText(getResources().getString(R.string.btnEnglish_Allow));
                }
                for (int i = 0; i < permissionList.size(); i++) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, (String) permissionList.get(i))) {
                        if (secondButton != null) {
                            secondButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } else {
            if (PermissionManager.hasLocationPermission(this)) {
                if (firstButton != null) {
                    firstButton.setText(getResources().getString(R.string.btnSpanish_Allow));
                }
                if (secondButton != null) {
                    secondButton.setVisibility(View.GONE);
                }
            } else {
                if (firstButton != null) {
                    firstButton.setText(getResources().getString(R.string.btnEnglish_Allow));
                }
                for (int i = 0; i < permissionList.size(); i++) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, (String) permissionList.get(i))) {
                        if (secondButton != null) {
                            secondButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the invitation code off the main thread behind a progress dialog, then routes by the
     * HTTP-style result code.
     */
    public class sendInvitedCode extends AsyncTask<Void, Void, Integer> {
        public String invitedCode = "";
        public AlertDialog progressDialog = null;

        public sendInvitedCode(String invitedCode) {
            this.invitedCode = invitedCode;
        }

        @Override
        public final Integer doInBackground(Void... voids) {
            final InvitationCode obj = new InvitationCode(invitedCode);
            int result = obj.submitInvitationCode();
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result invite : " + result);
            }
            if (result == HttpURLConnection.HTTP_OK) {
                result = Authorize.authorize(3, false);
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "result auth : " + result);
                }
                return result;
            }
            return result;
        }

        @Override
        public final void onProgressUpdate(Void... values) {
        }

        @Override
        public final void onPreExecute() {
            progressDialog = CustomProgressDialog.showProgressDialog(AllowPermissionActivityNew.this,
                    getResources().getString(R.string.inviting_label));
        }

        @Override
        public final void onPostExecute(Integer result) {
            // On success, default quick notes are inserted before opening profile editing, and the
            // Join_Family event is logged with the family and member ids that AnalyticsHelper
            // adds.
            if (result == HttpURLConnection.HTTP_OK) {
                DatabaseInterface.insertDefaultQuickNotes();
                startActivity(new Intent(AllowPermissionActivityNew.this, EditProfileActivityNew.class));
                finish();

                AnalyticsHelper.logEvent2(AllowPermissionActivityNew.this, "Join_Family", null);

            } else {
                // Every failure goes to the getNextIntent screen tagged splashscreen. A 409 marks
                // the code invalid, 486 marks the member limit, and a 500 only adds a toast; any
                // other code passes no flag.
                final Intent intent = getNextIntent();
                intent.putExtra(FamilyContant.INTENT_TYPE, "splashscreen");
                if (result == HttpURLConnection.HTTP_CONFLICT) {
                    intent.putExtra("invalid_invitation_code", true);
                } else if (result == 486) {
                    intent.putExtra("reached_max_member_limit", true);
                } else if (result == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    Toast.makeText(AllowPermissionActivityNew.this, R.string.server_error_1, Toast.LENGTH_LONG).show();
                }
                startActivity(intent);
                finish();
            }
            // The dialog is dismissed after finish(), so the check guards against an activity that
            // is already destroyed.
            if (!AllowPermissionActivityNew.this.isDestroyed()) {
                if ((progressDialog != null) && (progressDialog.isShowing())) {
                    progressDialog.dismiss();
                }
            }
        }
    }

}
