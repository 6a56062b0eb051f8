package net.zaldavik.android;

import android.text.TextUtils;

import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

/**
 * Starts nextIntent and closes the splash screen. nextIntent must be set before this is posted.
 */
class ZaldaVikSplashScreen$2
        implements Runnable {

    public final ZaldaVikSplashScreen screen;

    public ZaldaVikSplashScreen$2(ZaldaVikSplashScreen mainActivity) {
        super();
        this.screen = mainActivity;
    }

    @Override
    public final void run() {
        {
            if (LogWriter.isLoggable(4)) {
                Shortcuts.log(new StringBuilder("referredInvitationCode for NextActivity :: "),
                        this.screen.referredInvitationCode, 3);
            }

            // Referral extras are attached only when an invitation code exists. Member and family
            // ids alone are not passed on.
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
