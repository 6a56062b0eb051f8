package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.ContentMetadata;

import net.zaldavik.android.monitor.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher screen's routing. Branch's session and the Play services check run through their
 * real libraries, which here answer as they do with no network and no Play services.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    @Before
    public void freshProcess() {
        AppTestSupport.freshProcess();
    }

    private static Intent launcherIntent() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        return launch.setClassName(RuntimeEnvironment.getApplication(), name);
    }

    /** The screen the splash screen starts, or null when it starts none or shows a dialog instead. */
    private static Intent waitForNextScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        AppTestSupport.idleUntil(() -> {
            next[0] = Shadows.shadowOf(app).getNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            return next[0] != null || (dialog != null && dialog.isShowing());
        }, 10000);
        return next[0];
    }

    private static void grantStartPermissions() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void newUserFromTheLauncherGetsThePlayServicesCheck() {
        ZaldaVikSplashScreen splash = Robolectric.buildActivity(ZaldaVikSplashScreen.class, launcherIntent())
                .setup().get();

        assertNull(waitForNextScreen());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("with no Play services the code shows Play's error dialog", dialog);
        assertTrue(dialog.isShowing());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void authenticatedUserWithMemberLandsOnTheMainScreen() {
        Config.setBoolean("getstartedfeaturefp", true);
        Config.setBoolean("isauthenticatedFP", true);
        Config.setBoolean("ismemberadded", true);
        grantStartPermissions();

        Robolectric.buildActivity(ZaldaVikSplashScreen.class, launcherIntent()).setup();

        Intent next = waitForNextScreen();
        assertNotNull(next);
        assertEquals(FamilyViewActivityNew.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void authenticatedUserWithoutMemberGoesToTheProfile() {
        Config.setBoolean("getstartedfeaturefp", true);
        Config.setBoolean("isauthenticatedFP", true);
        grantStartPermissions();

        Robolectric.buildActivity(ZaldaVikSplashScreen.class, launcherIntent()).setup();

        assertEquals(EditProfileActivityNew.class.getName(), waitForNextScreen().getComponent().getClassName());
    }

    @Test
    public void invitationCodeOfWrongLengthLeavesTheUserOnTheSplash() {
        Config.setBoolean("getstartedfeaturefp", true);
        grantStartPermissions();
        ActivityController<ZaldaVikSplashScreen> controller =
                Robolectric.buildActivity(ZaldaVikSplashScreen.class, launcherIntent()).create();
        ZaldaVikSplashScreen splash = controller.get();

        // What Branch hands the app when the launch link carries an invitation code; its own
        // session (no network here) answers after that and changes nothing.
        BranchUniversalObject link = new BranchUniversalObject()
                .setContentMetadata(new ContentMetadata().addCustomMetadata("invitation_code", "AB12C"));
        new ZaldaVikSplashScreen.ReferralInitListener(splash).onInitFinished(link, null, null);
        controller.start().resume();
        assertNull(waitForNextScreen());

        assertEquals("AB12C", splash.referredInvitationCode);
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
