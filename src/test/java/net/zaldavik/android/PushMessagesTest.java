package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.fcm.MyFirebaseMessagingService;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * B1/B2/B9: what Firebase delivers to MyFirebaseMessagingService, handled by the app's own
 * classes against the replacement server. The test plays Firebase (the token and the relayed
 * messages) and Bob's phone.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest extends BackgroundFixture.FamilyOfTwo {

    private static MyFirebaseMessagingService service() {
        return BackgroundFixture.service();
    }

    private static void push(String cmd, String key, String value) {
        BackgroundFixture.push(cmd, key, value);
    }

    /** A message of Bob's, as his app posts it to /family/msg and the server relays it. */
    private JSONObject bobsMessage(int type, String msgType, String body, long time) throws Exception {
        JSONObject msg = new JSONObject().put("msgid", time).put("body", body).put("contenttype", "").put("msgtype", msgType)
                .put("familyid", familyId).put("sendername", "").put("senderuuid", bob.uuid).put("status", 0)
                .put("timestamp", time).put("timestampextra", 0).put("placeid", 0);
        return new JSONObject().put("type", type).put("to", msgType.equals("") ? myUuid : familyId).put("msg", msg);
    }

    private static int storedMessages(String selection, String... args) {
        Cursor c = DatabaseInterface.query("SMSHISTORY", new String[] {"_id"}, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The intent a notification opens (the last of its task stack). */
    private static Intent opens(Notification n) {
        List<Intent> saved = Shadows.shadowOf(n.contentIntent).getSavedIntents() == null
                ? null : java.util.Arrays.asList(Shadows.shadowOf(n.contentIntent).getSavedIntents());
        return saved == null ? Shadows.shadowOf(n.contentIntent).getSavedIntent() : saved.get(saved.size() - 1);
    }

    /** The notification posted under the family's id of that kind. */
    private Notification notification(Map<String, Integer> idsOfKind) {
        Integer id = idsOfKind.get(familyId);
        return id == null ? null : Shadows.shadowOf(ZaldaVikNotification.notificationManager).getNotification(id);
    }

    private int reportsFrom(String uuid, int status) {
        int n = 0;
        for (Map<String, Object> m : rule.server.family(familyId).messages) {
            Map<?, ?> msg = (Map<?, ?>) m.get("msg");
            if ("2".equals(String.valueOf(m.get("type"))) && String.valueOf(status).equals(String.valueOf(msg.get("status")))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aNewTokenIsSentToTheServer() {
        service().onNewToken("token-renewed");

        assertTrue(AppTestSupport.idleUntil(() -> "token-renewed".equals(rule.server.member(myUuid).profile.get("c2dm")), 5000));
        assertEquals("token-renewed", Config.getPrefString("fcm_token"));
    }

    @Test
    public void syncCommandSchedulesTheSync() throws Exception {
        androidx.work.WorkManager.getInstance(BackgroundFixture.app()).cancelUniqueWork("RegistrarWorker").getResult().get();

        push("sync_register", null, null);

        assertTrue(AppTestSupport.idleUntil(() -> {
            try {
                androidx.work.WorkInfo info = BackgroundFixture.uniqueWork("RegistrarWorker");
                return info != null && !info.getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000));
    }

    @Test
    public void chatMessageIsStoredNotifiedAndReportedDelivered() throws Exception {
        long time = System.currentTimeMillis();
        push("msg_cmd", "msg", bobsMessage(1, "", "Hi Anna", time).toString());

        assertEquals("delivery report", 1, reportsFrom(myUuid, 1));
        assertEquals(1, storedMessages("time = ? AND _number = ? AND _text = ?", String.valueOf(time), bob.uuid, "Hi Anna"));
        Notification n = notification(ZaldaVikNotification.notificationCache);
        assertEquals("net.zaldavik.android.msg.ui.MessengerConversationActivityNew", opens(n).getComponent().getClassName());
        assertEquals(bob.uuid, opens(n).getStringExtra("sms_number"));

        // The same message again is dropped and not reported twice; a stranger's is dropped.
        push("msg_cmd", "msg", bobsMessage(1, "", "Hi Anna", time).toString());
        JSONObject stranger = bobsMessage(1, "", "spam", time + 1);
        stranger.getJSONObject("msg").put("senderuuid", "not-a-member");
        push("msg_cmd", "msg", stranger.toString());
        assertEquals(1, reportsFrom(myUuid, 1));
        assertEquals(0, storedMessages("_text = ?", "spam"));
    }

    @Test
    public void deliveryReportMarksTheSentMessageAndIsAcknowledged() throws Exception {
        long time = System.currentTimeMillis() - 1000;
        SMSData sent = new SMSData(time, "Hello Bob", 1);
        sent.contact = bob.uuid;
        sent.configKey = familyId;
        sent.attachment = "";
        long id = SmsBroadcastReceiver.addMessageInDatabase(sent);
        JSONObject report = bobsMessage(2, "", "Hello Bob", time);
        report.getJSONObject("msg").put("senderuuid", myUuid).put("status", 1);

        push("msg_cmd", "msg", report.toString());

        assertEquals(1, storedMessages("_id = ? AND _type = 5", String.valueOf(id)));
        assertEquals("acknowledged", 1, reportsFrom(myUuid, 2));
    }

    @Test
    public void alertsAreStoredAndTheirNotificationsOpenTheRightScreen() throws Exception {
        String placeId = bob.addPlace(familyId, "School", 52.52, 13.40);
        BackgroundFixture.sync();
        long time = System.currentTimeMillis();

        JSONObject in = bobsMessage(4, "in", "in,52.52,13.4,10.0", time);
        in.getJSONObject("msg").put("placeid", Integer.parseInt(placeId));
        push("msg_cmd", "msg", in.toString());
        assertEquals(1, storedMessages("_msgtype = 'in' AND _type = 9 AND _placeid = ?", placeId));
        Notification place = notification(ZaldaVikNotification.checkinCounts);
        assertTrue(String.valueOf(place.extras.get(Notification.EXTRA_BIG_TEXT)).endsWith("School"));
        assertEquals(FamilyViewActivityNew.class.getName(), opens(place).getComponent().getClassName());
        assertEquals("alert_fragment", opens(place).getStringExtra("FRAGMENT"));
        JSONObject out = bobsMessage(4, "out", "out,52.53,13.41,10.0", time + 4);
        out.getJSONObject("msg").put("placeid", Integer.parseInt(placeId));
        push("msg_cmd", "msg", out.toString());
        assertEquals(1, storedMessages("_msgtype = 'out' AND _type = 9 AND _placeid = ?", placeId));
        assertEquals(BackgroundFixture.app().getString(R.string.left_from) + " School",
                String.valueOf(notification(ZaldaVikNotification.checkinCounts).extras.get(Notification.EXTRA_BIG_TEXT)));

        push("msg_cmd", "msg", bobsMessage(4, "speed", "100,52.5,13.4", time + 1).toString());
        assertEquals(1, storedMessages("_msgtype = 'speed' AND _type = 9"));
        Notification speed = notification(ZaldaVikNotification.geofenceCounts);
        assertTrue(String.valueOf(speed.extras.get(Notification.EXTRA_BIG_TEXT)).contains("100 km/hour"));
        assertEquals("alert_fragment", opens(speed).getStringExtra("FRAGMENT"));

        JSONObject checkinBody = new JSONObject().put("latitude", "52.5").put("longitude", "13.4").put("accuracy", "8.0").put("address", "Main St 1");
        push("msg_cmd", "msg", bobsMessage(1, "checkin", checkinBody.toString(), time + 2).toString());
        assertEquals(1, storedMessages("_msgtype = 'checkin'"));
        Intent checkin = opens(notification(ZaldaVikNotification.notificationIds));
        assertEquals(CheckInDetailActivityNew.class.getName(), checkin.getComponent().getClassName());
        assertEquals("Main St 1", checkin.getStringExtra("address"));

        push("msg_cmd", "msg", bobsMessage(1, "Panic", AlertsTimelineTest.PANIC, time + 3).toString());
        assertEquals(1, storedMessages("_msgtype = 'Panic'"));
        Intent panic = opens(notification(ZaldaVikNotification.speedCounts));
        assertEquals(FamilyViewActivityNew.class.getName(), panic.getComponent().getClassName());
        assertEquals("alert_fragment", panic.getStringExtra("FRAGMENT"));
        // The main screen it opens shows the panic's text in its Alerts tab.
        android.view.View root = Robolectric.buildActivity(FamilyViewActivityNew.class, panic).setup().get().getWindow().getDecorView();
        assertTrue(AppTestSupport.idleUntil(() -> {
            MainScreenFixture.layOut(root);
            return MainScreenFixture.viewWithText(root, "Accident, call me") != null;
        }, 5000));
    }

    @Test
    public void passwordChangeTurnsAdminModeOff() {
        DatabaseInterface.setAdminMode(familyId, true);

        push("password_change_cmd", "param1", familyId);

        assertFalse(DatabaseInterface.isAdminMode(familyId));
        Notification n = Shadows.shadowOf(ZaldaVikNotification.notificationManager).getNotification(Integer.parseInt(familyId));
        assertEquals(CommonSettingActivityNew.class.getName(), opens(n).getComponent().getClassName());
    }

    @Test
    public void reportsThatCouldNotBeSentAreKeptAndSentWithTheNextOne() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) BackgroundFixture.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        long time = System.currentTimeMillis();
        push("msg_cmd", "msg", bobsMessage(1, "", "first", time).toString());
        assertEquals(1, storedMessages("_text = 'first'"));
        assertEquals(0, reportsFrom(myUuid, 1));
        assertFalse(BackgroundFixture.app().getSharedPreferences("SMARTCALL", 0).getString("persit_msg", "").isEmpty());

        Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        push("msg_cmd", "msg", bobsMessage(1, "", "second", time + 1).toString());

        assertEquals(2, reportsFrom(myUuid, 1));
        assertTrue(BackgroundFixture.app().getSharedPreferences("SMARTCALL", 0).getString("persit_msg", "").isEmpty());
    }
}
