/*
 * Picks the screen that follows the splash screen, using referral data from a Branch deep link.
 * onStart starts a Branch session with the launching intent's URI.
 * ReferralInitListener.onInitFinished then copies member, family and invitation-code metadata into
 * the referred fields, and either hands control to checkInvitationCode or sets nextIntent and
 * posts StartNextScreenRunnable to the main looper. checkInvitationCode matches the code against
 * the family codes stored locally. It then switches the active family, submits the code through
 * the sendInvitedCode background task, or routes through resolveNextIntent with a family-limit
 * extra. The referred fields and nextIntent are the state these paths share.
 */
package net.zaldavik.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.InvitationCode;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.monitor.util.StringConcat;
import net.zaldavik.android.util.PermissionManager;

public class ZaldaVikSplashScreen extends Activity {

    /** The screen height. */
    public static int screenHeight;

    /**
     * Target screen chosen by ReferralInitListener. StartNextScreenRunnable adds the referral
     * extras to it and starts it, so it must be set before that runnable is posted.
     */
    public Intent nextIntent = null;

    /**
     * These three are filled from the Branch link's custom metadata. An empty string means no
     * value was received, which is what the TextUtils.isEmpty checks elsewhere test for.
     */
    public String referredMemberId = "";
    public String referredFamilyId = "";
    public String referredInvitationCode = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determine the screen height
        DisplayMetrics metrics = new DisplayMetrics();
        // Only heightPixels is kept from these metrics, and it is stored after the layout is set.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // On API 23 and later the translucent status flag is cleared and the layout extends behind
        // the status bar with stable insets. Status bar icons are drawn dark for a light
        // background, and the bar colour comes from the app resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.flags &= (~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setAttributes(attributes);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            View decor = window.getDecorView();
            new WindowInsetsControllerCompat(window, decor).setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(R.color.color_status_bar));
        }

        setContentView(R.layout.splashscreen);

        screenHeight = metrics.heightPixels;

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "SCREEN_HEIGHT [" + screenHeight + "]");
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Starting the session in onStart, not onCreate, means it is started again each time the
        // activity becomes visible. The listener receives this activity so the callback can write
        // into its fields.
        Branch.InitSessionBuilder builder = Branch.sessionBuilder(this);
        builder.withCallback(new ReferralInitListener(this));

        // This returns the latest intent because onNewIntent replaces it with setIntent. The data
        // may be null when the app was not opened from a link.
        Uri uri = getIntent().getData();
        builder.withData(uri);
        builder.init();
    }

    /**
     * Submits the invitation code when a network connection is available,
     * otherwise shows the settings dialog.
     *
     * @param aInvitedCode the invitation code to submit
     */
    public final void sendInvitationCode(String aInvitedCode) {
        // Step1. check Network then
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // counts that as offline. A connection that is still connecting counts as connected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());

        if (isConnected) {

            // Submission runs on a background thread, and the result comes back to onPostExecute
            // on the main thread, which does the navigation.
            new sendInvitedCode(aInvitedCode).execute();

        } else {
            // Nothing else is started in this case; only the dialog is shown.
            Helper.showSettingsDialog(ZaldaVikSplashScreen.this);
        }
    }

    @Override
    public final void onNewIntent(Intent aIntent) {
        // Without setIntent, getIntent() in onStart would keep returning the first intent, and a
        // link delivered to the running activity would not reach the Branch session.
        setIntent(aIntent);
    }

    /**
     * Submits one invitation code and then authorizes, off the main thread. The Integer it returns
     * is a status code that onPostExecute maps to the next screen.
     */
    public class sendInvitedCode extends AsyncTask<Void, Void, Integer> {

        public String invitationCode = "";

        public sendInvitedCode(String aInvitedCode) {
            invitationCode = aInvitedCode;
        }

        @Override
        public final void onPreExecute() {
        }

        @Override
        public final Integer doInBackground(Void... params) {
            // Step2. submit the invitation code to the server

            InvitationCode invitationCodeObj = new InvitationCode(invitationCode);
            int result = invitationCodeObj.submitInvitationCode();

            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log("result invite : ", result, Log.DEBUG);
            }

            // A 200 here only means the code was accepted. The authorization status then replaces
            // result, so a final 200 means both steps succeeded. For example, submit 200 followed
            // by authorize 500 returns 500, while submit 409 skips authorization and returns 409.
            if (result == 200) {
                result = Shortcuts.authorize(3, false);
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    Shortcuts.log("result auth : ", result, Log.DEBUG);
                }
            }

            return result;
        }

        @Override
        public final void onProgressUpdate(Void... aArg0) {
        }

        @Override
        public final void onPostExecute(Integer result) {

            if (result == 200) { // 200=ok

                // Default quick notes are inserted before the profile editor opens. The analytics
                // event is logged after finish(), which only marks the activity to close, so the
                // context is still usable.
                DatabaseInterface.insertDefaultQuickNotes();

                Intent familyJoinedIntent = new Intent(ZaldaVikSplashScreen.this,
                        EditProfileActivityNew.class);
                startActivity(familyJoinedIntent);
                finish();

                AnalyticsHelper.logEvent2(ZaldaVikSplashScreen.this, "Join_Family", null);
            } else {
                // Every other status goes to the screen resolveNextIntent picks, tagged with the
                // splash-screen source. 409 and 486 add a flag extra and 500 shows a long toast.
                // Any other code, for example 401, navigates with no flag.
                Intent nextActivity = resolveNextIntent();
                nextActivity.putExtra(FamilyContant.tag, "splashscreen");

                if (result == 409) {

                    nextActivity.putExtra("invalid_invitation_code", true);

                } else if (result == 486) {
                    // member limit reached
                    nextActivity.putExtra("reached_max_member_limit", true);

                } else if (result == 500) {
                    Toast.makeText(ZaldaVikSplashScreen.this,
                            2131952253,
                            Toast.LENGTH_LONG).show();
                }
                startActivity(nextActivity);
                finish();
            }
        }
    }

    /**
     * this method will give the next activity based on authentication
     *
     * @return the intent for the next screen
     */
    public final Intent resolveNextIntent() {
        Intent nextActivity;
        // There are three outcomes: authenticated with a member added goes to the family view;
        // authenticated without one goes to the profile editor; otherwise the create/join screen.
        // ReferralInitListener makes the same choice inline, so keep the two in step.
        if (Authorize.isAuthenticated()) {
            if (Config.getBoolean2("ismemberadded")) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Already isAuthenticated");
                }
                nextActivity = new Intent(ZaldaVikSplashScreen.this, FamilyViewActivityNew.class);
            } else {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Already isAuthenticated but add member");
                }
                nextActivity = new Intent(ZaldaVikSplashScreen.this, EditProfileActivityNew.class);
            }
        } else {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "Not isAuthenticated");
            }
            nextActivity = new Intent(ZaldaVikSplashScreen.this, CreateJoinFamilyActivityNew.class);
        }
        return nextActivity;
    }

    /**
     * Shows the loading animation, then chooses an outcome by matching the referred code against
     * the stored family codes (list 2). The family ids (list 1) are indexed with the position
     * found in the codes, so the two lists must be in the same order.
     */
    public static void checkInvitationCode(ZaldaVikSplashScreen splashScreen) {
        // The progress view may be absent from the layout, so the animation starts only when the
        // view is found.
        ImageView progressImage = (ImageView) splashScreen.findViewById(R.id.progress_root);
        if (progressImage != null) {
            progressImage.setVisibility(View.VISIBLE);
            progressImage.setBackgroundResource(R.drawable.loader_anim);
            AnimationDrawable vAnim = (AnimationDrawable) progressImage.getBackground();
            vAnim.start();
        }


        String invitedCode = splashScreen.referredInvitationCode;

        // Only six-character codes are handled. A code of any other length starts no screen here.
        if (invitedCode.length() == 6) {
            ArrayList<String> fCodes = DatabaseInterface.getFamilyList(2);
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "fCode size : " + fCodes.size() + " , " + fCodes);
            }
            // Example with a limit of 3: with 0 to 2 stored families a new code is submitted. With
            // exactly 3, a code already stored still matches, while a new one takes the
            // family-limit path. With 4 or more, the family-limit path is taken directly. A
            // non-numeric setting makes parseInt throw NumberFormatException.
            if(fCodes.size() <= Integer.parseInt(Config.getString2("maxfamilyfp"))) {
                // Stored codes are compared in upper case, so the link's code is upper-cased
                // before the exact match.
                boolean isContain = fCodes.contains(invitedCode.toUpperCase());
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG,
                            StringConcat.builder("invitedCode : ", invitedCode, " , isContain : ")
                            .append(isContain).toString());
                }

                if (fCodes.size() > 0 && isContain) {
                    // When the user is not authenticated, a matching code starts no screen here.
                    if (Authorize.isAuthenticated()) {
                        String fid = FamilyContant.tag;
                        ArrayList<String> fIds = DatabaseInterface.getFamilyList(1);
                        fid = fIds.get(fCodes.indexOf(invitedCode.toUpperCase()));

                        if (LogWriter.isLoggable(Log.INFO)) {
                            Shortcuts.log("Familyid of Invitation code ",
                                    invitedCode, " is ", fid, 3);
                        }

                        // An empty id in the stored list leaves the active family unchanged, but
                        // navigation still happens.
                        if (!TextUtils.isEmpty(fid)) {
                            DatabaseInterface.changeActiveFamily(fid);

                        }

                        splashScreen.startActivity(splashScreen.resolveNextIntent());
                        splashScreen.finish();

                    }

                } else {
                    if(fCodes.size()  < Integer.parseInt(Config.getString2("maxfamilyfp"))) {
                        // sendInvitationCode checks the network and starts the background
                        // submission. Its onPostExecute does the navigation, so nothing is started
                        // here.
                        splashScreen.sendInvitationCode(invitedCode);
                    }else{
                        Intent intent = splashScreen.resolveNextIntent();
                        intent.putExtra("reached_max_family_limit", true);
                        splashScreen.startActivity(intent);
                        splashScreen.finish();
                    }
                }
            }else {
                Intent intent = splashScreen.resolveNextIntent();
                intent.putExtra("reached_max_family_limit", true);
                splashScreen.startActivity(intent);
                splashScreen.finish();

            }
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This request code belongs to the Play Services error dialog shown by
        // ReferralInitListener. On cancel a short toast is shown and the screen closes. Any other
        // result returns without navigating.
        if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this,
                        2131951982,
                        Toast.LENGTH_SHORT).show();
                finish();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] aPermissions,
                                           int[] aGrantResults) {

        Arrays.toString(aPermissions);
        Arrays.toString(aGrantResults);

        switch (requestCode) {

            case REQUEST_CODE_PERMISSIONS: {
                // Proceeds only when exactly one permission was requested and granted, and a
                // referral code was received. Otherwise the screen stays as it is.
                if (aGrantResults.length == 1 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(!TextUtils.isEmpty(referredInvitationCode)) {
                        sendInvitationCode(referredInvitationCode);
                    }
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, aPermissions, aGrantResults);
        }

    }

    /**
     * Passed to getErrorDialog so that the dialog's result returns to onActivityResult under this
     * code.
     */
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

    private static final int REQUEST_CODE_PERMISSIONS = 5;

    /**
     * Static nested class that holds the activity explicitly and reaches its fields through
     * screen.
     */
    static class ReferralInitListener
            implements Branch.BranchUniversalReferralInitListener {

        public final ZaldaVikSplashScreen screen;

        public ReferralInitListener(ZaldaVikSplashScreen mainActivity) {
            super();
            this.screen = mainActivity;
        }

        @Override
        public final void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties,
                      BranchError error) {
            {

                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "SplashActivity onStart : error : " + error + " , branchUniversalObject : " + branchUniversalObject);
                }

                // Metadata is read only when the SDK reports no error. On error the referred
                // fields keep their current values.
                if (error == null) {

                    if (branchUniversalObject != null) {
                        // Values are cast to String. A missing key leaves the matching field
                        // unchanged.
                        if (branchUniversalObject.getContentMetadata().getCustomMetadata().containsKey("member_id")) {
                            screen.referredMemberId = (String) branchUniversalObject.getContentMetadata().getCustomMetadata().get("member_id");
                        }

                        if (branchUniversalObject.getContentMetadata().getCustomMetadata().containsKey("family_id")) {
                            screen.referredFamilyId = (String) branchUniversalObject.getContentMetadata().getCustomMetadata().get("family_id");
                        }

                        if (branchUniversalObject.getContentMetadata().getCustomMetadata().containsKey("invitation_code")) {
                            screen.referredInvitationCode = (String) branchUniversalObject.getContentMetadata().getCustomMetadata().get("invitation_code");
                        }
                    }

                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "SplashActivity onStart : referredFamilyID: [" + this.screen.referredFamilyId + "], referredInvitationCode: [" + this.screen.referredInvitationCode + "], referredMemberID: [" + this.screen.referredMemberId + "]");
                    }
                } else if (LogWriter.isLoggable(Log.ERROR)) {
                    Shortcuts.log(new StringBuilder("SplashActivity onStart : error : "), error.getMessage(),
                            Log.DEBUG);
                }

                // When this flag is off, none of these branches runs, so nextIntent is normally
                // still null and the Play Services check below decides the next step.
                if (Config.getBoolean2("getstartedfeaturefp")) {

                    // The permission screen takes priority over an invitation code. The code still
                    // reaches it as extras through StartNextScreenRunnable.
                    if (PermissionManager.needsPermissionRequest()) {
                        this.screen.nextIntent = new Intent(screen,
                                AllowPermissionActivityNew.class);
                    } else if (!TextUtils.isEmpty(this.screen.referredInvitationCode)) {
                        if (!Config.getBoolean2("ismemberadded")) {
                            ZaldaVikSplashScreen.checkInvitationCode(screen);
                        } else {
                            ZaldaVikSplashScreen.checkInvitationCode(screen);
                        }
                        return;
                    } else {
                        // Unlike resolveNextIntent, this inline choice also adds the splash-screen
                        // source extra to the create/join intent.
                        if (Authorize.isAuthenticated()) {
                            if (Config.getBoolean2("ismemberadded")) {
                                if (LogWriter.isLoggable(Log.INFO)) {
                                    LogWriter.log(Log.DEBUG, "Already isAuthenticated");
                                }
                                this.screen.nextIntent = new Intent(screen,
                                        FamilyViewActivityNew.class);
                            } else {
                                if (LogWriter.isLoggable(Log.INFO))
                                    LogWriter.log(Log.DEBUG, "Already isAuthenticated but add member");
                                this.screen.nextIntent = new Intent(screen,
                                        EditProfileActivityNew.class);
                            }
                        } else {
                            this.screen.nextIntent = new Intent(this.screen,
                                    CreateJoinFamilyActivityNew.class);
                            this.screen.nextIntent.putExtra(FamilyContant.tag, "splashscreen");
                        }
                    }
                }

                if (this.screen.nextIntent != null) {
                    // A zero delay still runs the navigation on a later pass of the main loop,
                    // after onInitFinished has returned.
                    Handler handle = new Handler(Looper.getMainLooper());
                    handle.postDelayed(new StartNextScreenRunnable(screen), 0);

                } else {

                    // Getting status
                    int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                            screen);
                    // canMoveOn becomes false when Play Services are missing. A resolvable error
                    // shows the system dialog, whose result arrives in onActivityResult. Otherwise
                    // a long toast is shown and the screen closes.
                    boolean canMoveOn = true;
                    // Showing status
                    if (status != ConnectionResult.SUCCESS) { // Google Play Services are not available
                        canMoveOn = false;
                        if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                            // Get the error dialog from Google Play Services
                            Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                                    screen, status,
                                    ZaldaVikSplashScreen.REQUEST_CODE_RECOVER_PLAY_SERVICES);

                            // requireNonNull turns a null dialog into a NullPointerException at
                            // this point.
                            Objects.requireNonNull(errorDialog).show();
                        } else {
                            Toast.makeText(screen,
                                    2131952477,
                                    Toast.LENGTH_LONG).show();
                            screen.finish();
                        }
                    }

                    if (canMoveOn) {
                        // With Play Services present, this path always leads to the permission
                        // screen.
                        this.screen.nextIntent = new Intent(screen,
                                AllowPermissionActivityNew.class);
                        Handler handle = new Handler(Looper.getMainLooper());
                        handle.postDelayed(new StartNextScreenRunnable(screen), 0);
                    }
                }
            }
        }
    }

    /**
     * Starts screen.nextIntent and finishes the activity. The runnable must be posted only after
     * nextIntent is set, which both posting sites in ReferralInitListener do.
     */
    static class StartNextScreenRunnable
            implements Runnable {

        public final ZaldaVikSplashScreen screen;

        public StartNextScreenRunnable(ZaldaVikSplashScreen mainActivity) {
            super();
            this.screen = mainActivity;
        }

        @Override
        public final void run() {
            {
                if (LogWriter.isLoggable(Log.INFO)) {
                    Shortcuts.log(new StringBuilder("referredInvitationCode for NextActivity :: "),
                            this.screen.referredInvitationCode, 3);
                }

                // Referral extras are copied only when an invitation code exists. The member and
                // family ids may still be empty strings then.
                if (!TextUtils.isEmpty(this.screen.referredInvitationCode)) {
                    this.screen.nextIntent.putExtra("referred_member_id", this.screen.referredMemberId);
                    this.screen.nextIntent.putExtra("referred_family_id", this.screen.referredFamilyId);
                    this.screen.nextIntent.putExtra("referred_invitation_code", this.screen.referredInvitationCode);
                }
                this.screen.startActivity(this.screen.nextIntent);
                this.screen.finish();
            }
        }
    }
}
