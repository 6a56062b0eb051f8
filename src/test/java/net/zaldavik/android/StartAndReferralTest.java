package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.ContentMetadata;

import java.util.Arrays;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.monitor.util.Config;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the first start through the permission screen, and the invitation code of the launch link. */
@RunWith(RobolectricTestRunner.class)
public class StartAndReferralTest {

    @Rule
    public AppTestSupport.ServerRule serverRule = new AppTestSupport.ServerRule();

    /** Answers the screen's last permission request the way the user chose in the system prompt. */
    private static void answer(AllowPermissionActivityNew screen, boolean grant) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(screen).getLastRequestedPermission();
        assertNotNull("the screen asked for permissions", request);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static AllowPermissionActivityNew permissionScreenFromSplash(Intent launch) {
        Config.setBoolean("getstartedfeaturefp", true);
        Robolectric.buildActivity(ZaldaVikSplashScreen.class, launch).setup();
        Intent next = AppTestSupport.nextStartedActivity(10000);
        assertEquals(AllowPermissionActivityNew.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AllowPermissionActivityNew.class, next).setup().get();
    }

    @Test
    public void firstStartGrantsThePermissionsAndOffersCreateOrJoin() {
        AllowPermissionActivityNew screen = permissionScreenFromSplash(OnboardingFixture.launcherIntent());

        screen.findViewById(R.id.allowPermission).performClick();
        assertTrue(Arrays.asList(Shadows.shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));
        answer(screen, true);

        // foreground location granted: the code explains background location before asking for it
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        explanation.findViewById(R.id.bg_prompt_yes_button).performClick();
        // from Android 11 the platform takes background location only asked for alone
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                Arrays.asList(Shadows.shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        answer(screen, true);

        Intent next = AppTestSupport.nextStartedActivity(5000);
        assertEquals(CreateJoinFamilyActivityNew.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void denyingForGoodOffersTheAppSettings() {
        AllowPermissionActivityNew screen = permissionScreenFromSplash(OnboardingFixture.launcherIntent());
        screen.findViewById(R.id.allowPermission).performClick();
        // after the refusal location may still be explained; the notification prompt is refused for good
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        answer(screen, false);

        View settings = screen.findViewById(R.id.settingPermission);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
                Shadows.shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(!screen.isFinishing());
    }

    /** What Branch hands the splash screen when the launch link carries an invitation code. */
    private static ZaldaVikSplashScreen splashWithLinkCode(String code) {
        Config.setBoolean("getstartedfeaturefp", true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        ZaldaVikSplashScreen splash = Robolectric.buildActivity(ZaldaVikSplashScreen.class,
                OnboardingFixture.launcherIntent()).create().get();
        BranchUniversalObject link = new BranchUniversalObject()
                .setContentMetadata(new ContentMetadata().addCustomMetadata("invitation_code", code));
        new ZaldaVikSplashScreen.ReferralInitListener(splash).onInitFinished(link, null, null);
        return splash;
    }

    @Test
    public void invitationCodeInTheLaunchLinkJoinsThatFamily() throws Exception {
        JSONObject family = OnboardingFixture.otherPhoneCreatesFamily(serverRule.server, "other-phone", "parents@example.com", "secret1");

        splashWithLinkCode(family.getString("icode").toLowerCase());

        Intent next = AppTestSupport.nextStartedActivity(10000);
        assertEquals(EditProfileActivityNew.class.getName(), next.getComponent().getClassName());
        assertTrue(Authorize.isAuthenticated());
        assertEquals(family.getString("familyid"), Config.getString("familyid"));
        assertEquals(2, serverRule.server.family(family.getString("familyid")).members.size());
    }

    @Test
    public void refusedLinkCodesGoOnToCreateOrJoinWithTheCodesMessage() throws Exception {
        // 409: no family has this code
        splashWithLinkCode("ZZZZZZ");
        Intent next = AppTestSupport.nextStartedActivity(10000);
        assertEquals(CreateJoinFamilyActivityNew.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("invalid_invitation_code", false));
        Robolectric.buildActivity(CreateJoinFamilyActivityNew.class, next).setup();
        assertDialogSays(R.string.invalid_join_code);

        // 486: the family has no room for another member
        JSONObject family = OnboardingFixture.otherPhoneCreatesFamily(serverRule.server, "phone-1", "full@example.com", "secret1");
        OnboardingFixture.otherPhoneJoins(serverRule.server, "phone-2", family.getString("icode"));
        OnboardingFixture.otherPhoneJoins(serverRule.server, "phone-3", family.getString("icode"));
        splashWithLinkCode(family.getString("icode"));
        next = AppTestSupport.nextStartedActivity(10000);
        assertEquals(CreateJoinFamilyActivityNew.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("reached_max_member_limit", false));
        assertFalse(Authorize.isAuthenticated());
    }

    private static void assertDialogSays(int stringId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(stringId), message.getText().toString());
    }
}
