package net.zaldavik.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.Objects;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.util.PermissionManager;

/**
 * Receives the referral session result started in onStart. It copies the referral keys onto the
 * screen, then picks the next screen.
 */
class ZaldaVikSplashScreen$1
        implements Branch.BranchUniversalReferralInitListener {

    public final ZaldaVikSplashScreen screen;

    public ZaldaVikSplashScreen$1(ZaldaVikSplashScreen mainActivity) {
        super();
        this.screen = mainActivity;
    }

    @Override
    public final void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties,
                  BranchError error) {
        {

            if (LogWriter.isLoggable(4)) {
                LogWriter.log(3, "SplashActivity onStart : error : " + error + " , branchUniversalObject : " + branchUniversalObject);
            }

            // Referral fields are read only when there is no error. On error they keep their
            // earlier values, empty at first.
            if (error == null) {

                if (branchUniversalObject != null) {
                    // Each key is copied only if present, so a link with some keys leaves the
                    // others untouched.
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

                if (LogWriter.isLoggable(4)) {
                    LogWriter.log(3, "SplashActivity onStart : referredFamilyID: [" + this.screen.referredFamilyId + "], referredInvitationCode: [" + this.screen.referredInvitationCode + "], referredMemberID: [" + this.screen.referredMemberId + "]");
                }
            } else if (LogWriter.isLoggable(6)) {
                Shortcuts.log(new StringBuilder("SplashActivity onStart : error : "), error.getMessage(),
                        3);
            }

            // With "getstartedfeaturefp" off, nextIntent is not set here, and the Play Services
            // check below picks the screen.
            if (Config.getBoolean2("getstartedfeaturefp")) {

                // The permission screen takes priority over an invitation code. The code still
                // reaches it as extras through ZaldaVikSplashScreen$2.
                if (PermissionManager.needsPermissionRequest()) {
                    this.screen.nextIntent = new Intent(screen,
                            AllowPermissionActivityNew.class);
                } else if (!TextUtils.isEmpty(this.screen.referredInvitationCode)) {
                    if (!Config.getBoolean2("ismemberadded")) {
                        ZaldaVikSplashScreen.checkInvitationCode(screen);
                    } else {
                        ZaldaVikSplashScreen.checkInvitationCode(screen);
                    }
                    // checkInvitationCode or its network task starts the next screen itself.
                    // Returning here keeps the posted runnable from starting a second one.
                    return;
                } else {
                    if (Authorize.isAuthenticated()) {
                        if (Config.getBoolean2("ismemberadded")) {
                            if (LogWriter.isLoggable(4)) {
                                LogWriter.log(3, "Already isAuthenticated");
                            }
                            this.screen.nextIntent = new Intent(screen,
                                    FamilyViewActivityNew.class);
                        } else {
                            if (LogWriter.isLoggable(4))
                                LogWriter.log(3, "Already isAuthenticated but add member");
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
                Handler handle = new Handler(Looper.getMainLooper());
                // A delay of 0 still defers the start to a later main-loop turn, after this
                // callback returns.
                handle.postDelayed(new ZaldaVikSplashScreen$2(screen), 0);

            } else {

                // Getting status
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                        screen);
                boolean canMoveOn = true;
                // Showing status
                if (status != ConnectionResult.SUCCESS) { // Google Play Services are not available
                    canMoveOn = false;
                    // A resolvable error shows a dialog whose result returns to onActivityResult.
                    // No screen is started on that path.
                    if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                        // Get the error dialog from Google Play Services
                        Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                                screen, status,
                                ZaldaVikSplashScreen.REQUEST_CODE_RECOVER_PLAY_SERVICES);

                        // Throws if no dialog comes back for the status, instead of silently
                        // showing nothing.
                        Objects.requireNonNull(errorDialog).show();
                    } else {
                        Toast.makeText(screen,
                                2131952477,
                                Toast.LENGTH_LONG).show();
                        screen.finish();
                    }
                }

                // With Play Services available, the permission screen is the fallback target.
                if (canMoveOn) {
                    this.screen.nextIntent = new Intent(screen,
                            AllowPermissionActivityNew.class);
                    Handler handle = new Handler(Looper.getMainLooper());
                    handle.postDelayed(new ZaldaVikSplashScreen$2(screen), 0);
                }
            }
        }
    }
}
