package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.WorkInfo;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import net.zaldavik.android.monitor.protocol.SystemEventLogEvent;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.msg.util.NotificationActionReceiver;
import net.zaldavik.android.workers.CallWorker;
import net.zaldavik.stub.server.ZaldaVikServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * B5 own location upload, B7 upload queue, B6 geofence alerts and B8 check-in from a notification.
 * The test plays the location services: it fires the app's PendingIntents with what they deliver,
 * and hands the app's LocationCallback a LocationResult.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest extends BackgroundFixture.FamilyOfTwo {

    private java.util.List<Map<String, Object>> alertsSent() {
        java.util.List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : rule.server.family(familyId).messages) {
            if ("4".equals(String.valueOf(m.get("type")))) {
                out.add(m);
            }
        }
        return out;
    }

    @Test
    public void ownFixesAreUploadedAndTheFamilyGetsThem() throws Exception {
        BackgroundFixture.grantLocation();
        CallWorker.schedule();
        assertEquals(WorkInfo.State.SUCCEEDED, BackgroundFixture.runUniqueWork("CallWorker").getState());
        long time = System.currentTimeMillis() - 5000;

        BackgroundFixture.deliverFixAndUpload(CallWorker.listener, time);

        assertEquals(0, BackgroundFixture.queued());
        ZaldaVikServer.Fix stored = rule.server.member(myUuid).fixes.get(0);
        assertEquals(time, stored.time);
        JSONObject seenByBob = bob.call("/api/location", new JSONObject().put("count", "50")
                .put("members", new JSONArray().put(new JSONObject().put("uuid", myUuid).put("lastreceivedtime", "0"))));
        assertEquals("48.137", seenByBob.getJSONArray("Locations").getJSONObject(0).getString("lat"));
    }

    @Test
    public void theUploadQueueSendsEventsAndFilesInOrderAndKeepsWhatFailed() throws Exception {
        SystemEventLogEvent.uploadSystemEventLog("purchase details", 6, System.currentTimeMillis());
        File photo = new File(BackgroundFixture.app().getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        Helper.uploadFile(photo.getAbsolutePath());
        assertEquals(2, BackgroundFixture.queued());

        assertEquals(WorkInfo.State.SUCCEEDED, BackgroundFixture.runUniqueWork("UploadDataWorker").getState());
        assertEquals(0, BackgroundFixture.queued());
        assertEquals("purchase details", rule.server.member(myUuid).systemLog.get(0).get("text"));

        rule.server.stop();
        SystemEventLogEvent.uploadSystemEventLog("later", 6, System.currentTimeMillis());
        assertEquals(WorkInfo.State.FAILED, BackgroundFixture.runUniqueWork("UploadDataWorker").getState());
        assertEquals("kept for the next run", 1, BackgroundFixture.queued());
    }

    private Intent transition(int type, String placeId, Location where) {
        Geofence fence = new Geofence.Builder().setRequestId(placeId).setCircularRegion(52.52, 13.40, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(type).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", where);
    }

    @Test
    public void enteringAndLeavingAPlaceAlertTheFamily() throws Exception {
        String placeId = bob.addPlace(familyId, "School", 52.52, 13.40);
        BackgroundFixture.sync();

        Helper.getGeofencePendingIntent().send(BackgroundFixture.app(), 0,
                transition(Geofence.GEOFENCE_TRANSITION_ENTER, placeId, BackgroundFixture.fix(52.5201, 13.4001, 15f, System.currentTimeMillis())));
        assertTrue(AppTestSupport.idleUntil(() -> alertsSent().size() == 1, 5000));
        Map<?, ?> in = (Map<?, ?>) alertsSent().get(0).get("msg");
        assertEquals("in", in.get("msgtype"));
        assertEquals(placeId, String.valueOf(in.get("placeid")));
        assertEquals(myUuid, in.get("senderuuid"));
        assertTrue(String.valueOf(in.get("body")).startsWith("in,52.5201,13.4001"));

        // Offline, the exit alert waits in the queue of unsent messages.
        ConnectivityManager cm = (ConnectivityManager) BackgroundFixture.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        Helper.getGeofencePendingIntent().send(BackgroundFixture.app(), 0,
                transition(Geofence.GEOFENCE_TRANSITION_EXIT, placeId, BackgroundFixture.fix(52.53, 13.41, 15f, System.currentTimeMillis())));
        assertTrue(AppTestSupport.idleUntil(() -> BackgroundFixture.app().getSharedPreferences("SMARTCALL", 0)
                .getString("persit_msg", "").contains("\"msgtype\":\"out\""), 5000));
        assertEquals(1, alertsSent().size());
    }

    /** Bob asks where Anna is; the action intent of the notification Anna's phone shows. */
    private Intent checkinActionOfTheRequestNotification() throws Exception {
        long time = System.currentTimeMillis();
        JSONObject msg = new JSONObject().put("msgid", time).put("body", "").put("contenttype", "").put("msgtype", "checkinrequest")
                .put("familyid", familyId).put("sendername", "").put("senderuuid", bob.uuid).put("status", 0)
                .put("timestamp", time).put("timestampextra", 0).put("placeid", 0);
        BackgroundFixture.push("msg_cmd", "msg", new JSONObject().put("type", 1).put("to", myUuid).put("msg", msg).toString());
        Notification n = Shadows.shadowOf(ZaldaVikNotification.notificationManager)
                .getNotification(ZaldaVikNotification.messageCounts.get(familyId));
        assertEquals("Check in", n.actions[0].title);
        return Shadows.shadowOf(n.actions[0].actionIntent).getSavedIntent();
    }

    @Test
    public void checkInFromTheNotificationSendsTheFixAndItsAddress() throws Exception {
        BackgroundFixture.grantLocation();
        Intent action = checkinActionOfTheRequestNotification();

        NotificationActionReceiver receiver = new NotificationActionReceiver();
        receiver.onReceive(BackgroundFixture.app(), action);
        // Location services answer the receiver's request with one fix.
        receiver.locationManager.callback.onLocationResult(
                LocationResult.create(Collections.singletonList(BackgroundFixture.fix(52.5, 13.4, 10f, System.currentTimeMillis()))));

        assertTrue(AppTestSupport.idleUntil(() -> !rule.server.family(familyId).messages.isEmpty()
                && "checkin".equals(((Map<?, ?>) last(rule.server.family(familyId).messages).get("msg")).get("msgtype")), 5000));
        Map<?, ?> checkin = (Map<?, ?>) last(rule.server.family(familyId).messages).get("msg");
        JSONObject body = new JSONObject(String.valueOf(checkin.get("body")));
        assertEquals("52.5", body.getString("latitude"));
        // Robolectric's geocoder finds no address, so the app sends its own "not found" text.
        assertEquals(BackgroundFixture.app().getString(R.string.msg_address_not_found), body.getString("address"));
        assertEquals(familyId, String.valueOf(last(rule.server.family(familyId).messages).get("to")));
        assertEquals("the fix is uploaded too", 1, BackgroundFixture.queued());
    }

    @Test
    public void checkInWithoutLocationPermissionOpensTheCheckInScreen() throws Exception {
        Intent action = checkinActionOfTheRequestNotification();

        new NotificationActionReceiver().onReceive(BackgroundFixture.app(), action);

        Intent started = AppTestSupport.nextStartedActivity(2000);
        assertNotNull(started);
        assertEquals(CheckInActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(familyId, started.getStringExtra("FAMILY_ID"));
    }

    private static Map<String, Object> last(java.util.List<Map<String, Object>> list) {
        return list.get(list.size() - 1);
    }
}
