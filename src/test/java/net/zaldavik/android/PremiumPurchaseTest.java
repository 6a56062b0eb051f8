package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zaldavik.android.billingV3.BillingManager;
import net.zaldavik.android.com.monitor.protocol.SendMessage;
import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.workers.RegistrarWorker;
import net.zaldavik.stub.server.ZaldaVikServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Premium subscription (U40) on the real Play Billing client, which here answers that billing is
 * unavailable. Where Play would hand the app a purchase, the test does, through the library's own
 * types; the replacement server keeps every family on the free plan.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumPurchaseTest {

    @Rule
    public AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // What the manifest's WorkManager initializer does on a phone.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // A fresh process: no purchase event uploaded yet.
        BillingManager.lastRequestTime = 0;
    }

    /** A family created on the server and its first register answer applied, as after sign-up. */
    private ZaldaVikServer.Family createFamilyAndRegister() throws Exception {
        Config.setString("emailid", "parent@family.example");
        Config.setString("password", "secret12");
        Config.setString("familyname", "Rivers");
        assertEquals(200, Authorize.authorize(1, true));
        // The home screen schedules the register worker; the network is there.
        RegistrarWorker.schedulePeriodicWork();
        runQueuedWork("RegistrarWorker");
        assertEquals("1", Config.getString2("paymenttypefp"));
        return rule.server.family(Config.getFamilyId());
    }

    /** Runs the work queued under this name, as WorkManager does once its network constraint holds. */
    private void runQueuedWork(String name) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) {
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
            if (info.getPeriodicityInfo() != null) {
                WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(info.getId());
            }
        }
    }

    private static Purchase purchase(boolean acknowledged) throws Exception {
        String json = "{\"orderId\":\"GPA.3301-0001\",\"packageName\":\"net.zaldavik.android\","
                + "\"productId\":\"premium_one_month\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-one-month\",\"autoRenewing\":true,\"acknowledged\":" + acknowledged + "}";
        return new Purchase(json, "c2lnbmF0dXJl");
    }

    private static BillingResult answer(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void subscriptionNotificationOpensThePlansWherePlayAnswersUnavailable() throws Exception {
        createFamilyAndRegister();
        // A family message arrives; its notification leads to the plans.
        ZaldaVikNotification.showMessageNotification(SendMessage.fromJson(
                "{\"type\":1,\"msg\":{\"msgtype\":\"text\",\"body\":\"hi\",\"familyid\":\"" + Config.getFamilyId()
                        + "\",\"senderuuid\":\"another-member\"}}"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = Shadows.shadowOf(nm).getNotification(10);
        Intent tap = Shadows.shadowOf(posted.contentIntent).getSavedIntent();

        InAppBillingIntroActivity plans = Robolectric.buildActivity(InAppBillingIntroActivity.class, tap).setup().get();

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prompt.isShowing());

        // The client asks Play for the three subscriptions and Play's billing service is not here.
        List<String> asked = new ArrayList<>();
        for (Object p : plans.billingManager.productList) {
            QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) p;
            assertEquals(BillingClient.ProductType.SUBS, product.zzb());
            asked.add(product.zza());
        }
        assertEquals(List.of("premium_one_month", "premium_three_month", "premium_one_year"), asked);
        AppTestSupport.idleUntil(() -> false, 300);
        assertFalse(plans.billingManager.billingClient.isReady());
        assertNull(plans.billingManager.premiumOneMonthDetails);
        assertTrue(plans.yearlyRadio.isChecked());

        plans.findViewById(R.id.monthlyCard).performClick();
        assertTrue(plans.monthlyRadio.isChecked());
        plans.findViewById(R.id.subscribeButton).performClick();

        assertNull("no purchase sheet without Play", Shadows.shadowOf(app).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(plans).getResultCode());
        assertFalse(plans.isFinishing());
        assertEquals("1", Config.getString2("paymenttypefp"));
    }

    @Test
    public void alertsTabsUpgradeButtonSaysPurchasesAreNotSupportedWhilePlayGaveNoPlans() throws Exception {
        MainScreenFixture.freshInstall();
        String familyId = MainScreenFixture.createOwnFamily(rule.server, "mom@example.com", "Smiths", "Mom");
        BackgroundFixture.OtherPhone bob = BackgroundFixture.OtherPhone.join(rule.server, familyId, "bob-device", "Bob");
        assertEquals(200, RegistrarWorker.sendRegisterRequest());
        // One speed alert of Bob's, so the free plan's upgrade row closes the Alerts tab's list.
        bob.relays(familyId, 4, "speed", "90,52.5,13.4,10.0", System.currentTimeMillis(), 0);
        net.zaldavik.android.fragments.AlertFragment alerts = AlertsTimelineTest.openAlertsTab();
        AppTestSupport.idleUntil(() -> false, 300);
        assertNull(net.zaldavik.android.fragments.AlertFragment.billingManager.premiumOneMonthDetails);

        AlertsTimelineTest.row(alerts, alerts.timelineAdapter.getItemCount() - 1).findViewById(R.id.upgrade_button).performClick();
        assertEquals(app.getString(R.string.purchase_not_supported), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        assertEquals("1", Config.getString2("paymenttypefp"));
    }

    @Test
    public void purchaseFromPlayIsUploadedAndRegisteredButGrantsNothingHere() throws Exception {
        ZaldaVikServer.Family family = createFamilyAndRegister();
        ActivityController<InAppBillingIntroActivity> controller = Robolectric.buildActivity(InAppBillingIntroActivity.class,
                new Intent(app, InAppBillingIntroActivity.class)).setup();
        InAppBillingIntroActivity plans = controller.get();
        controller.pause();

        // Play's purchase sheet answers: bought, already acknowledged.
        plans.billingManager.onPurchasesUpdated(answer(BillingClient.BillingResponseCode.OK), List.of(purchase(true)));

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(plans).getResultCode());
        assertTrue(plans.isPurchaseSuccess);
        assertTrue(Config.getString2("paymentpurchasedetailsFP").contains("token-one-month"));

        // The purchase event goes up once a network is there.
        runQueuedWork("UploadDataWorker");
        ZaldaVikServer.Member me = rule.server.member(Config.getString2("uuidFP"));
        assertTrue(AppTestSupport.idleUntil(() -> !me.systemLog.isEmpty(), 5000));
        Map<String, String> event = me.systemLog.get(0);
        assertEquals("6", event.get("type"));
        assertTrue(event.get("text").contains("token-one-month"));

        // The server verifies no payment: the family stays on the free plan.
        assertEquals("1", Config.getString2("paymenttypefp"));
        assertEquals("3", Config.getString2("maxmemberfp"));
        assertEquals("1", family.paymentType);
    }

    @Test
    public void cancelledOrUnacknowledgedPurchaseFails() throws Exception {
        createFamilyAndRegister();
        InAppBillingIntroActivity plans = Robolectric.buildActivity(InAppBillingIntroActivity.class,
                new Intent(app, InAppBillingIntroActivity.class)).setup().get();

        plans.billingManager.onPurchasesUpdated(answer(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(plans).getResultCode());

        // A new purchase must be acknowledged with Play, which is not here: the acknowledgement fails.
        plans.billingManager.onPurchasesUpdated(answer(BillingClient.BillingResponseCode.OK), List.of(purchase(false)));
        assertTrue(AppTestSupport.idleUntil(
                () -> Shadows.shadowOf(plans).getResultCode() == Activity.RESULT_CANCELED, 5000));
        assertEquals("", Config.getString2("paymentpurchasedetailsFP"));
        assertTrue(rule.server.member(Config.getString2("uuidFP")).systemLog.isEmpty());
    }

    @Test
    public void registerAnswerSetsTheFreePlanLimits() throws Exception {
        createFamilyAndRegister();

        assertEquals("1", Config.getString2("maxfamilyfp"));
        assertEquals("3", Config.getString2("maxmemberfp"));
        assertEquals("2", Config.getString2("geoplacelimitfp"));
        assertEquals("3", Config.getString2("alerthistoryfp"));
        assertEquals("-1", Config.getString2("expiryfp"));
        assertTrue("a second family is over the limit", Helper.isFamilyLimitReached("MUST"));
        assertFalse(Helper.isPlaceLimitReached());
        assertTrue(Helper.areAdsEnabled());
        assertFalse(Helper.isAdFreePurchased());
    }
}
