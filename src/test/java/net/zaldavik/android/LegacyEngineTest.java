package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import net.zaldavik.android.BackgroundFixture.OtherPhone;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.workers.GetLocationWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * B5 and B15 on the old screens: the old main screen starts CallService, whose GPS listener takes
 * this phone's fixes and whose registrar the screen's refresh uses; the old member screen (from the
 * old main screen, an alert or a chat) starts it too and fetches the family's locations with GetLocations.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyEngineTest extends BackgroundFixture.FamilyOfTwo {

    /** Opens the old main screen and starts the service it asks for, as Android does. */
    private static FamilyViewActivity openOldMainScreen() {
        ActivityController<FamilyViewActivity> controller = Robolectric.buildActivity(FamilyViewActivity.class);
        PlayServicesMap.drawZoomControls(controller.get());
        FamilyViewActivity screen = controller.setup().get();
        startTheServiceAsked();
        return screen;
    }

    /** The registrar's threads end here, so none writes into the next test's app (they hold the CPU lock while they run). */
    @org.junit.After
    public void registrarThreadsEnded() {
        assertTrue(AppTestSupport.idleUntil(() -> net.zaldavik.android.monitor.util.Helper.cpuLockCounter <= 0, 10000));
        AppTestSupport.idleUntil(() -> false, 200);
    }

    /** Starts the service a screen asked for, as Android does, and waits for its registrar's first sync. */
    private static void startTheServiceAsked() {
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CallService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(CallService.class, service).create().startCommand(0, 1);
        // The service's registrar syncs once, then sets its timer.
        assertTrue(AppTestSupport.idleUntil(() -> !CallService.timerManager.timers.isEmpty(), 10000));
    }

    @Test
    public void theServiceTakesOwnFixesAndUploadsThem() throws Exception {
        BackgroundFixture.grantLocation();
        openOldMainScreen();
        long time = System.currentTimeMillis() - 5000;

        BackgroundFixture.deliverFixAndUpload(CallService.mGPSListener, time);

        assertEquals(time, rule.server.member(myUuid).fixes.get(0).time);
    }

    @Test
    public void theOldScreensRefreshSyncsThroughTheServicesRegistrar() throws Exception {
        FamilyViewActivity screen = openOldMainScreen();
        OtherPhone.join(rule.server, familyId, "kid-device", "Kid");

        Shadows.shadowOf(screen).clickMenuItem(2131361895);

        assertTrue(AppTestSupport.idleUntil(() -> GetFamilyMembers.getMemberList(familyId).size() == 3, 10000));
    }

    @Test
    public void theOldMemberScreensHistoryFetchesTheFamilysLocations() throws Exception {
        long time = System.currentTimeMillis() - 60000;
        bob.uploadFix(time, 52.50, 13.30);
        // The intent an alert's detail (AlertInfoActivityNew) and a chat's title build; the screen starts the old engine's service.
        Intent memberInfo = new Intent(RuntimeEnvironment.getApplication(), MemberInformationActivity.class)
                .putExtra("MEMBER_UUID", bob.uuid).putExtra("CURRENT_LNG", 0.0).putExtra("CURRENT_LAT", 0.0);
        MemberInformationActivity member = Robolectric.buildActivity(MemberInformationActivity.class, memberInfo).setup().get();
        startTheServiceAsked();

        member.findViewById(R.id.member_history_btn).performClick();

        assertTrue("history opens after the fetch", AppTestSupport.idleUntil(() -> {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && LocationHistoryActivity.class.getName().equals(next.getComponent().getClassName());
        }, 10000));
        assertEquals(String.valueOf(time), GetLocationWorker.getLastReceivedTime(bob.uuid));
    }

    @Test
    public void removingAnotherMemberOnTheOldScreenTakesThePinTyped() throws Exception {
        FamilyViewActivity screen = openOldMainScreen();
        for (String pin : new String[] {"wrong1", "secret1"}) {
            FamilyViewActivity.showPasswordConfirmDialog(screen, "Remove", "PIN", "Remove", bob.uuid, familyId);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.password_edit_text)).setText(pin);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppTestSupport.idleUntil(() -> false, 1000);
            assertEquals(pin.equals("secret1"), !rule.server.family(familyId).members.contains(bob.uuid));
        }
    }
}
