package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.util.CirclePageIndicator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The old main screen (FamilyViewActivity, where creating a family lands): its upgrade button
 * leads to the plans screen, its menu shares the app through Branch's share sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class OldMainScreenMenuTest {

    @Rule
    public AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

    private FamilyViewActivity screen;

    @Before
    public void openOldMainScreen() {
        MainScreenFixture.freshInstall();
        MainScreenFixture.createOwnFamily(rule.server, "ann@example.com", "Smiths", "Mom");
        ActivityController<FamilyViewActivity> controller = Robolectric.buildActivity(FamilyViewActivity.class,
                new Intent(MainScreenFixture.app(), FamilyViewActivity.class));
        PlayServicesMap.drawZoomControls(controller.get());
        screen = controller.setup().get();
    }

    @Test
    public void upgradeButtonOpensThePlansWhosePagesShowTheFeatures() {
        View upgrade = screen.findViewById(R.id.btn_upgrade);
        assertEquals("a free family sees it", View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(InAppBillingActivity.class.getName(), next.getComponent().getClassName());

        InAppBillingActivity plans = Robolectric.buildActivity(InAppBillingActivity.class, next).setup().get();
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals(View.VISIBLE, plans.findViewById(R.id.layout_fallback).getVisibility());
        assertEquals(View.GONE, plans.findViewById(R.id.content_layout).getVisibility());
        ViewPager pager = plans.viewPager;
        assertEquals(5, pager.getAdapter().getCount());
        FeaturesFragment page = (FeaturesFragment) plans.getSupportFragmentManager().getFragments().get(0);
        assertEquals(plans.getString(R.string.health), page.titleView.getText().toString());
        assertTrue(plans.findViewById(R.id.indicator) instanceof CirclePageIndicator);

        // Play's billing service is not here: Subscribe opens no purchase sheet.
        plans.findViewById(R.id.firstPlan).performClick();
        plans.findViewById(R.id.purchase_premium).performClick();
        assertFalse(plans.billingManager.billingClient.isReady());
        assertNull(Shadows.shadowOf(plans).getNextStartedActivity());
        assertEquals("1", Config.getString2("paymenttypefp"));
    }

    @Test
    public void shareOpensBranchsSheetAndWithoutBranchsServerNothingIsShared() {
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_share_app);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(AppTestSupport.idleUntil(() -> sheet.isShowing() && MainScreenFixture.texts(sheet.getWindow().getDecorView())
                .contains(screen.getString(R.string.share_app_sheet_title)), 3000));
        assertEquals("Family Safety and Locator", screen.branchObject.getTitle());
        assertEquals(Config.getString("uuidFP"), screen.branchObject.getContentMetadata().getCustomMetadata().get("member_id"));

        // "Copy link": Branch makes the link on its server, which is not reachable here; the
        // app's listener leaves it at that and the sheet closes.
        ListView entries = findList(sheet.getWindow().getDecorView());
        int copy = entries.getAdapter().getCount() - 1;
        entries.performItemClick(entries.getAdapter().getView(copy, null, entries), copy, copy);
        assertTrue(AppTestSupport.idleUntil(() -> !sheet.isShowing(), 5000));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
