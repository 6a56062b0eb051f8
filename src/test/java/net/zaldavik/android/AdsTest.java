package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import androidx.navigation.fragment.NavHostFragment;

import net.zaldavik.android.fragments.AlertFragment;
import net.zaldavik.android.fragments.HomeFragment;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.protocol.Alert;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.msg.ui.MessengerConversationActivityNew;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The screens with a banner or an interstitial, for a family on the free plan (every family here):
 * the ad places show, no ad service answers, and each screen goes on as without an ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Rule
    public AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

    private static Fragment shownTab(FamilyViewActivityNew screen) {
        NavHostFragment host = (NavHostFragment) screen.getSupportFragmentManager().findFragmentById(R.id.main_nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static AlertFragment alertsTab(FamilyViewActivityNew main) {
        main.findViewById(R.id.menu_bar_alerts).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> shownTab(main) instanceof AlertFragment, 3000));
        return (AlertFragment) shownTab(main);
    }

    @Test
    public void freeFamilysScreensShowTheirAdPlacesAndGoOnWithoutAnAd() {
        MainScreenFixture.freshInstall();
        MainScreenFixture.createOwnFamily(rule.server, "ann@example.com", "Smiths", "Mom");
        assertEquals("0", Config.getString2("disableadsfp"));

        FamilyViewActivityNew main = Robolectric.buildActivity(FamilyViewActivityNew.class,
                new Intent(MainScreenFixture.app(), FamilyViewActivityNew.class)).setup().get();
        AppTestSupport.idleUntil(() -> false, 300);
        HomeFragment home = (HomeFragment) shownTab(main);
        assertNull("no ad loaded", home.interstitialAd);
        home.getView().findViewById(R.id.checkinbutton).performClick();
        assertEquals(CheckInActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AlertFragment alerts = alertsTab(main);
        assertEquals(View.VISIBLE, alerts.getView().findViewById(R.id.ad_view).getVisibility());
        assertEquals(0, alerts.adView.getChildCount());

        Intent chat = new Intent(MainScreenFixture.app(), MessengerConversationActivityNew.class)
                .putExtra("sms_number", Config.getString2("uuidFP"));
        MessengerConversationActivityNew conversation = Robolectric.buildActivity(MessengerConversationActivityNew.class, chat).setup().get();
        assertEquals(View.VISIBLE, conversation.findViewById(R.id.conversation_ad_layout).getVisibility());
        assertEquals(0, conversation.adView.getChildCount());

        // As the old main screen opens a member's details; leaving them shows no interstitial.
        Intent details = new Intent(MainScreenFixture.app(), MemberInformationActivity.class)
                .putExtra("MEMBER_UUID", Config.getString2("uuidFP")).putExtra("CURRENT_LNG", 13.4).putExtra("CURRENT_LAT", 52.5);
        ActivityController<MemberInformationActivity> member = Robolectric.buildActivity(MemberInformationActivity.class, details).setup();
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals(View.VISIBLE, member.get().findViewById(R.id.admobcontainer).getVisibility());
        assertNull(member.get().interstitialAd);
        member.pause().stop().destroy();
        assertNull(Shadows.shadowOf(member.get()).getNextStartedActivity());
    }

    @Test
    public void alertsTabShowsTheFreePlansThreeDaysAndEndsInTheUpgradeRow() {
        MainScreenFixture.freshInstall();
        MainScreenFixture.createOwnFamily(rule.server, "ann@example.com", "Smiths", "Mom");
        assertEquals("3", Config.getString2("alerthistoryfp"));
        long day = 86_400_000L;
        long now = System.currentTimeMillis();
        for (int age : new int[] {1, 5}) {
            // speed, latitude, longitude, accuracy
            SMSData panic = new SMSData(now - age * day, "0,52.5,13.4,10", 3);
            panic.contact = Config.getString2("uuidFP");
            panic.attachment = "Panic";
            SmsBroadcastReceiver.addMessageInDatabase(panic);
        }
        FamilyViewActivityNew main = Robolectric.buildActivity(FamilyViewActivityNew.class,
                new Intent(MainScreenFixture.app(), FamilyViewActivityNew.class)).setup().get();
        AlertFragment alerts = alertsTab(main);
        assertTrue(AppTestSupport.idleUntil(() -> alerts.timelineAdapter != null && !alerts.timelineAdapter.rows.isEmpty(), 5000));
        List<Long> shown = new ArrayList<>();
        for (Object row : alerts.timelineAdapter.rows) {
            if (row instanceof Alert) {
                shown.add(((Alert) row).time);
            }
        }
        assertEquals("only the last three days", List.of(now - day), shown);

        int last = alerts.timelineAdapter.getItemCount() - 1;
        alerts.recyclerView.scrollToPosition(last);
        assertTrue(AppTestSupport.idleUntil(() -> alerts.recyclerView.findViewHolderForAdapterPosition(last) != null, 2000));
        alerts.recyclerView.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.upgrade_text).performClick();
        assertEquals(InAppBillingIntroActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
