package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.workers.GetLocationWorker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** U17/U18: a member's location history (list by day, map) and the detail of one point. */
@RunWith(RobolectricTestRunner.class)
public class LocationHistoryTest {
    private static final long DAY = 24 * 3600_000L;

    @Rule
    public AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

    private static LocationHistoryActivityNew openHistory(String uuid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationHistoryActivityNew.class)
                .putExtra("MEMBER_UUID", uuid);
        return Robolectric.buildActivity(LocationHistoryActivityNew.class, intent).setup().get();
    }

    @Test
    public void historyListGroupsTheMembersPointsByDayAndOpensOnePoint() throws Exception {
        AppTestSupport.Family family = AppTestSupport.Family.create(rule.server);
        long now = System.currentTimeMillis();
        // Noon three days ago, so the hour before it falls on the same day at any time of day.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_MONTH, -3);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        long threeDaysAgo = noon.getTimeInMillis();
        // Two points an earlier fetch stored three days ago, and a new one on the server.
        storePoint(family, threeDaysAgo - 3600_000L);
        storePoint(family, threeDaysAgo);
        AppTestSupport.Family.upload(rule.server, family.otherAuthId, new double[]{now - 60_000L, 52.52, 13.40});
        assertEquals(200, GetLocationWorker.fetchLocations());

        LocationHistoryActivityNew history = openHistory(family.otherUuid);
        assertEquals("Bob", history.getSupportActionBar().getTitle());
        assertTrue(history.getSupportFragmentManager().findFragmentById(R.id.lh_container) instanceof LocationHistoryMapFragmentNew);
        history.listTabView.performClick();
        AppTestSupport.idleUntil(() -> false, 300);

        LocationHistoryListFragmentNew list = (LocationHistoryListFragmentNew)
                history.getSupportFragmentManager().findFragmentById(R.id.lh_container);
        String day = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(threeDaysAgo));
        assertEquals(Arrays.asList("Today", day), list.adapter.dateHeaderLabels);
        assertEquals(5, list.adapter.getItemCount());

        // The newest point, the row under the first header.
        View row = list.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        row.performClick();
        Intent detail = AppTestSupport.nextStartedActivity(1000);
        assertEquals(AlertInfoActivityNew.class.getName(), detail.getComponent().getClassName());
        assertEquals("location", detail.getStringExtra("ALERT_TYPE"));

        AlertInfoActivityNew info = Robolectric.buildActivity(AlertInfoActivityNew.class, detail).setup().get();
        AppTestSupport.idleUntil(() -> false, 300);
        // It pages through Bob's points, starting at the one tapped.
        assertEquals(3, info.alertCount);
        assertEquals(String.valueOf(detail.getLongExtra("ALERT_ID", -1)), info.alertIds[info.currentPosition]);
    }

    @Test
    public void oldPointsAndAddressesArePurgedOnTheirSchedule() throws Exception {
        AppTestSupport.Family family = AppTestSupport.Family.create(rule.server);
        DatabaseInterface db = DatabaseInterface.getInstance();
        long now = System.currentTimeMillis();
        for (long age : new long[]{100 * DAY, 80 * DAY}) {
            storePoint(family, now - age);
            ContentValues address = new ContentValues();
            address.put("_latitude", family.otherUuid + age);
            address.put("_longitude", "13.4");
            address.put("_address", "Street " + age);
            address.put("_time", now - age / 3);
            db.insertOrThrow("ADDRESS", address);
        }
        // Purged a day ago: nothing is due yet.
        Config.setLong("delete_address", now - DAY);
        Config.setLong("delete_locations", now - DAY);
        openHistory(family.otherUuid).listTabView.performClick();
        AppTestSupport.idleUntil(() -> false, 500);
        assertEquals(2, count(db, "LOCATION", family));
        assertEquals(2, count(db, "ADDRESS", family));

        // A week and a month later: addresses older than 30 days and points older than 90 go.
        Config.setLong("delete_address", now - 8 * DAY);
        Config.setLong("delete_locations", now - 31 * DAY);
        openHistory(family.otherUuid).listTabView.performClick();
        assertTrue(AppTestSupport.idleUntil(() -> count(db, "LOCATION", family) == 1 && count(db, "ADDRESS", family) == 1, 10000));
        assertTrue(Config.getLongSafe("delete_locations") >= now);
    }

    private static void storePoint(AppTestSupport.Family family, long time) {
        ContentValues row = new ContentValues();
        row.put("_memberid", family.otherUuid);
        row.put("_familyid", family.familyId);
        row.put("_time", time);
        row.put("_latitude", 52.5);
        row.put("_longitude", 13.4);
        row.put("_accuracy", 10);
        DatabaseInterface.insertOrThrow("LOCATION", row);
    }

    /** This test's rows of the table (the app's database object outlives a test). */
    private static int count(DatabaseInterface db, String table, AppTestSupport.Family family) {
        Cursor c = table.equals("LOCATION")
                ? db.query(table, null, "_memberid=?", new String[]{family.otherUuid}, null)
                : db.query(table, null, "_latitude like ?", new String[]{family.otherUuid + "%"}, "_time");
        assertNotNull(c);
        int n = c.getCount();
        c.close();
        return n;
    }
}
