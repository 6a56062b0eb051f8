package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import net.zaldavik.android.fragments.AlertFragment;
import net.zaldavik.android.fragments.HomeFragment;
import net.zaldavik.android.monitor.util.Config;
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

        main.findViewById(R.id.menu_bar_alerts).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> shownTab(main) instanceof AlertFragment, 3000));
        AlertFragment alerts = (AlertFragment) shownTab(main);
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
}
