package net.zaldavik.android;

import static net.zaldavik.android.MainScreenFixture.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zaldavik.android.BackgroundFixture.OtherPhone;
import net.zaldavik.android.fragments.AlertFragment;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.protocol.Alert;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** U24/U18: the Alerts tab of the main screen (tabs, filter, delete, set-up banners, upgrade row), the old alert history, and the alert details. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTimelineTest {
    private static final long DAY = 24 * 3600_000L;
    /** A panic as PanicAlertActivity words it, its text typed in settings with a comma. */
    static final String PANIC = "Panic message : \nAccident, call me\nMy Location : \nhttp://maps.google.com/?q=52.51,13.41";

    @Rule
    public AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

    private String familyId;
    private OtherPhone bob;

    @Before
    public void familyWithBobsAlerts() throws Exception {
        freshInstall();
        familyId = createOwnFamily(rule.server, "mom@example.com", "Smiths", "Mom");
        bob = OtherPhone.join(rule.server, familyId, "bob-device", "Bob");
    }

    /** Bob's place, then his alerts as the server relays them to this phone (the oldest first). */
    private void bobsAlerts() throws Exception {
        int school = Integer.parseInt(bob.addPlace(familyId, "School", 52.52, 13.40));
        assertEquals(200, net.zaldavik.android.workers.RegistrarWorker.sendRegisterRequest());
        long now = System.currentTimeMillis();
        bob.relays(familyId, 4, "speed", "90,52.5,13.4,10.0", now - 4 * DAY, 0);
        bob.relays(familyId, 4, "in", "in,52.52,13.4,10.0", now - 50_000, school);
        bob.relays(familyId, 4, "out", "out,52.52,13.4,10.0", now - 40_000, school);
        bob.relays(familyId, 4, "speed", "100,52.5,13.4,10.0", now - 30_000, 0);
        bob.relays(familyId, 1, "Panic", PANIC, now - 20_000, 0);
        bob.relays(familyId, 1, "checkin", new JSONObject().put("latitude", "52.5").put("longitude", "13.4").put("accuracy", "8.0")
                .put("address", "Main St 1").toString(), now - 10_000, 0);
    }

    /** The main screen as the splash screen starts it, switched to its Alerts tab. */
    static AlertFragment openAlertsTab() {
        return AdsTest.alertsTab(Robolectric.buildActivity(FamilyViewActivityNew.class,
                new Intent(app(), FamilyViewActivityNew.class)).setup().get());
    }

    /** The types of the alert rows the timeline shows, newest first. */
    private static List<String> shown(AlertFragment alerts) {
        List<String> types = new ArrayList<>();
        for (Object row : alerts.timelineAdapter.rows) {
            if (row instanceof Alert) {
                types.add(((Alert) row).type);
            }
        }
        return types;
    }

    /** The row at that position once the list is laid out on a phone-sized screen. */
    static View row(AlertFragment alerts, int position) {
        alerts.recyclerView.scrollToPosition(position);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        layOut(alerts.rootView.getRootView());
        return alerts.layoutManager.findViewByPosition(position);
    }

    private static void menu(AlertFragment alerts, int item) {
        Shadows.shadowOf(alerts.requireActivity()).clickMenuItem(item);
    }

    @Test
    public void alertsTabShowsTheKeptDaysAlertsByTabAndOpensTheirDetails() throws Exception {
        bobsAlerts();
        AlertFragment alerts = openAlertsTab();
        // The free plan keeps alerthistoryday days (the register answer's "3"): the 4-day-old alert is left out.
        assertEquals("3", Config.getString("alerthistoryfp"));
        assertEquals(Arrays.asList("checkin", "Panic", "speed", "out", "in"), shown(alerts));
        alerts.tabSpeed.performClick();
        assertEquals(Arrays.asList("speed"), shown(alerts));
        alerts.tabPanic.performClick();
        assertEquals(Arrays.asList("Panic"), shown(alerts));
        // The panic row's map button shows the panic's position in the maps app.
        Intent atPanic = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:52.51,13.41?q=52.51,13.41"))
                .setPackage("com.google.android.apps.maps");
        AppTestSupport.hostAnswers(atPanic);
        row(alerts, 1).findViewById(R.id.mapButton).performClick();
        assertEquals(atPanic.getData(), nextStarted().getData());
        alerts.tabPlace.performClick();
        assertEquals(Arrays.asList("checkin", "out", "in"), shown(alerts));

        // The free plan's upgrade row closes the list.
        int last = alerts.timelineAdapter.getItemCount() - 1;
        assertEquals(alerts.timelineAdapter.rows.size(), last);
        row(alerts, last).findViewById(R.id.upgrade_text).performClick();
        assertEquals(InAppBillingIntroActivity.class.getName(), nextStarted().getComponent().getClassName());

        row(alerts, 3).performClick();
        assertTrue(detail().containsAll(Arrays.asList("Bob", "School", "Arriving at School")));
        alerts.tabSpeed.performClick();
        row(alerts, 1).performClick();
        assertTrue(detail().containsAll(Arrays.asList("Speed", "Bob was driving at 100 km/hour")));
    }

    @Test
    public void anArrivalAtAPlaceDeletedWhileTheTabIsOpenStillOpensItsDetail() throws Exception {
        bobsAlerts();
        AlertFragment alerts = openAlertsTab();
        alerts.tabPlace.performClick();
        // While the tab is open Bob deletes his only place, and this phone syncs.
        bob.call("/family/api/place/delete", new JSONObject().put("familyid", familyId)
                .put("id", rule.server.family(familyId).places.get(0).id));
        assertEquals(200, net.zaldavik.android.workers.RegistrarWorker.sendRegisterRequest());
        assertEquals(Arrays.asList("checkin", "out", "in"), shown(alerts));
        row(alerts, 3).performClick();
        // The arrival is shown as stored, without its place.
        assertTrue(detail().containsAll(Arrays.asList("Bob", "in")));
    }

    /** The detail screen the timeline started, with its map delivered; its texts. */
    private static List<String> detail() throws Exception {
        Intent intent = nextStarted();
        assertEquals(AlertInfoActivityNew.class.getName(), intent.getComponent().getClassName());
        AlertInfoActivityNew info = Robolectric.buildActivity(AlertInfoActivityNew.class, intent).setup().get();
        PlayServicesMap.deliver(info.getSupportFragmentManager().findFragmentById(R.id.map));
        return texts(info.getWindow().getDecorView());
    }

    @Test
    public void placeFilterAndDeleteAllActOnTheShownAlertsOnly() throws Exception {
        bobsAlerts();
        AlertFragment alerts = openAlertsTab();
        alerts.tabPlace.performClick();
        menu(alerts, R.id.action_filter);
        android.app.Dialog filter = shownDialog();
        ((android.widget.RadioButton) filter.findViewById(R.id.enteringRadioButton)).setChecked(true);
        ((android.widget.CheckBox) filter.findViewById(R.id.rightCheckBox)).setChecked(false);
        shownAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("checkin", "in"), shown(alerts));

        // Deleting the filtered place alerts deletes the arrivals and departures, not the check-in.
        menu(alerts, R.id.action_delete_all);
        confirm();
        assertEquals(Arrays.asList("checkin", "Panic", "speed", "speed"), stored());

        alerts.tabSpeed.performClick();
        menu(alerts, R.id.action_delete_all);
        confirm();
        assertEquals(Arrays.asList("checkin", "Panic"), stored());
        assertEquals(View.VISIBLE, alerts.bannerLayout.getVisibility());
        assertEquals("Speed alerts", alerts.bannerTitle.getText().toString());

        alerts.tabAll.performClick();
        menu(alerts, R.id.action_delete_all);
        confirm();
        assertEquals(Arrays.asList(), stored());
        assertEquals(Arrays.asList(), shown(alerts));
        assertEquals(View.VISIBLE, alerts.emptyView.getVisibility());
        // Nothing is left to delete: the menu no longer offers Delete All.
        assertFalse(deleteAllShown(alerts));
    }

    /** Whether the Alerts tab's toolbar offers Delete All, once the menu is rebuilt. */
    private static boolean deleteAllShown(AlertFragment alerts) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return ((androidx.appcompat.widget.Toolbar) alerts.rootView.findViewById(R.id.profile_toolbar)).getMenu()
                .findItem(R.id.action_delete_all).isVisible();
    }

    /** Answers the dialog shown with its positive button (its handler runs on the main looper). */
    private static void confirm() {
        shownAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> false, 200);
    }

    /** The types of Bob's alerts left in the app's store, newest first. */
    private List<String> stored() {
        List<String> types = new ArrayList<>();
        android.database.Cursor c = net.zaldavik.android.core.DatabaseInterface.getInstance().query("SMSHISTORY",
                new String[]{"_msgtype"}, "_number=?", new String[]{bob.uuid}, "time DESC");
        while (c.moveToNext()) {
            types.add(c.getString(0));
        }
        c.close();
        return types;
    }

    @Test
    public void withoutAlertsEachTabOffersItsSetUp() throws Exception {
        AlertFragment alerts = openAlertsTab();
        assertEquals("Place alerts", alerts.bannerTitle.getText().toString());
        alerts.bannerButton.performClick();
        Intent places = nextStarted();
        assertEquals(GeofenceGridActivityNew.class.getName(), places.getComponent().getClassName());
        assertEquals("AlertHistory", places.getStringExtra("fromWhere"));
        alerts.tabPanic.performClick();
        assertEquals("Panic alerts", alerts.bannerTitle.getText().toString());
        alerts.bannerButton.performClick();
        assertEquals(898, nextStarted().getIntExtra("op", 0));
        alerts.tabSpeed.performClick();
        assertEquals("Speed alerts", alerts.bannerTitle.getText().toString());
        alerts.bannerButton.performClick();
        ((android.widget.EditText) shownDialog().findViewById(R.id.passwrd)).setText("secret1");
        shownDialog().findViewById(R.id.save).performClick();
        Intent settings = nextStarted();
        assertEquals(MembersListMultipurposeActivityNew.class.getName(), settings.getComponent().getClassName());
        assertEquals("AdminSettings", settings.getStringExtra(net.zaldavik.android.monitor.core.FamilyContant.EXTRA_KEY));
    }

    @Test
    public void oldAlertHistoryOpensTheOldDetailDeletesTheSelectedAlertsAndClearsTheRest() throws Exception {
        bobsAlerts();
        AlertHistoryActivity history = Robolectric.buildActivity(AlertHistoryActivity.class,
                new Intent(app(), AlertHistoryActivity.class).putExtra("TAB_INDEX", 0)).setup().get();
        GeofenceAlertHistoryFragment[] places = new GeofenceAlertHistoryFragment[1];
        assertTrue(AppTestSupport.idleUntil(() -> {
            for (androidx.fragment.app.Fragment f : history.getSupportFragmentManager().getFragments()) {
                if (f instanceof GeofenceAlertHistoryFragment && ((GeofenceAlertHistoryFragment) f).adapter != null) {
                    places[0] = (GeofenceAlertHistoryFragment) f;
                }
            }
            return places[0] != null && places[0].adapter.getItemCount() == 3;
        }, 5000));
        GeofenceAlertHistoryFragment tab = places[0];
        layOut(history.getWindow().getDecorView());
        ((AlertListAdapter.CustomViewHolder) tab.recyclerView.findViewHolderForAdapterPosition(2)).cardView.performClick();
        Intent detail = nextStarted();
        assertEquals(AlertInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("in", detail.getStringExtra("SPEED_TYPE"));
        Robolectric.buildActivity(AlertInfoActivity.class, detail).setup();

        // A long press starts the selection; the clear action then deletes the selected alert only.
        ((AlertListAdapter.CustomViewHolder) tab.recyclerView.findViewHolderForAdapterPosition(0)).cardView.performLongClick();
        Shadows.shadowOf(history).clickMenuItem(R.id.menu_clear_alerts);
        confirm();
        assertEquals(Arrays.asList("Panic", "speed", "out", "in", "speed"), stored());
        Shadows.shadowOf(history).clickMenuItem(R.id.menu_clear_alerts);
        confirm();
        assertEquals(Arrays.asList("Panic", "speed", "speed"), stored());
    }
}
