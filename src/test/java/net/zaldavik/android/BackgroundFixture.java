package net.zaldavik.android;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.zaldavik.android.core.AddFamilyMember;
import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.core.GetQuickLocation;
import net.zaldavik.android.core.MemberSetting;
import net.zaldavik.android.geofences.Constants;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.workers.CallWorker;
import net.zaldavik.android.workers.RegistrarWorker;
import net.zaldavik.android.fcm.MyFirebaseMessagingService;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.stub.server.ZaldaVikServer;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * What the background job tests share: WorkManager's test driver, this phone's family made through
 * the app's own Authorize and AddFamilyMember, and other phones of the family, which the test plays
 * by posting what their apps post.
 */
final class BackgroundFixture {

    private BackgroundFixture() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh app process for each test: the app keeps its caches in static fields, which outlive
     * Robolectric's per-test application. Then WorkManager as the app uses it, with workers run on
     * the calling thread by the test driver.
     */
    static void startProcess() {
        AppTestSupport.freshProcess();
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** The pending unique work of that name (else the last finished one), or null when none was enqueued. */
    static WorkInfo uniqueWork(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get();
        for (WorkInfo info : infos) {
            if (!info.getState().isFinished()) {
                return info;
            }
        }
        return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    }

    /** Lets the scheduled work of that name run now, as WorkManager does when its time and network come. */
    static WorkInfo runUniqueWork(String name) throws Exception {
        WorkInfo info = uniqueWork(name);
        if (info == null) {
            throw new AssertionError("no work enqueued under " + name);
        }
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app());
        driver.setAllConstraintsMet(info.getId());
        driver.setInitialDelayMet(info.getId());
        if (info.getPeriodicityInfo() != null) {
            driver.setPeriodDelayMet(info.getId());
        }
        return WorkManager.getInstance(app()).getWorkInfoById(info.getId()).get();
    }

    /** One periodic sync run, as WorkManager runs it when its period and network come. */
    static void sync() throws Exception {
        RegistrarWorker.schedulePeriodicWork();
        WorkInfo info = runUniqueWork("RegistrarWorker");
        if (info.getState() != WorkInfo.State.ENQUEUED || info.getRunAttemptCount() != 0) {
            throw new AssertionError("sync run ended " + info);
        }
    }

    /**
     * This phone, with the push token Firebase gave it, creates a family (as the create-family
     * screen does) and sends its profile.
     */
    static String createOwnFamily(String email, String memberName) {
        // Firebase hands a fresh install its push token (the host's part).
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-" + memberName);
        Config.setString("emailid", email);
        Config.setString("password", "secret1");
        Config.setString("adminpassword", "secret1");
        Config.setString("familyname", "Family " + memberName);
        Config.setString("memberName", memberName);
        if (Authorize.authorize(1, true) != 200 || AddFamilyMember.addMember() != 200) {
            throw new AssertionError("family not created");
        }
        return Config.getFamilyId();
    }

    /** This phone (Anna) with Bob's phone, which the test plays, in one family, synced once. */
    public abstract static class FamilyOfTwo {
        @Rule
        public AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

        String familyId;
        String myUuid;
        OtherPhone bob;

        @Before
        public void familyOfTwo() throws Exception {
            startProcess();
            familyId = createOwnFamily("anna@example.com", "Anna");
            myUuid = Config.getString2("uuidFP");
            bob = OtherPhone.join(rule.server, familyId, "bob-device", "Bob");
            sync();
        }

        @After
        public void nothingLeftRunning() {
            handled();
        }
    }

    static void grantLocation() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    static Location fix(double lat, double lon, float accuracy, long time) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(time);
        return l;
    }

    /**
     * Location services deliver a fix taken at that time to the listener's PendingIntent; the app
     * queues it and its upload worker sends it.
     */
    static void deliverFixAndUpload(net.zaldavik.android.monitor.core.listener.GPSListener listener, long time) throws Exception {
        android.content.Intent delivered = new android.content.Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                com.google.android.gms.location.LocationResult.create(java.util.Collections.singletonList(fix(48.137, 11.575, 9f, time))));
        listener.createLocationPendingIntent().send(app(), 0, delivered);
        if (!AppTestSupport.idleUntil(() -> queued() == 1, 5000)
                || runUniqueWork("UploadDataWorker").getState() != WorkInfo.State.SUCCEEDED) {
            throw new AssertionError("the fix was not queued and uploaded");
        }
    }

    /** The records waiting in the upload queue. */
    static int queued() {
        Cursor c = DatabaseInterface.query("UPLOADQUEUE", new String[] {"_id"}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** Firebase hands the service a data message from the app's sender. */
    static void push(String cmd, String key, String value) {
        Bundle data = new Bundle();
        data.putString("from", "YOUR_FCM_SENDER_ID");
        data.putString("cmd", cmd);
        if (key != null) {
            data.putString(key, value);
        }
        service().onMessageReceived(new RemoteMessage(data));
        handled();
    }

    /** Waits until the service's looper thread has handled everything handed to it so far. */
    static void handled() {
        boolean[] done = new boolean[1];
        MyFirebaseMessagingService.looperThread.handler.post(() -> done[0] = true);
        if (!AppTestSupport.idleUntil(() -> done[0], 10000)) {
            throw new AssertionError("push message still being handled");
        }
    }

    static JSONObject post(ZaldaVikServer server, String path, JSONObject body) throws Exception {
        return new JSONObject(new String(send(server, path, "application/json", body.toString()), StandardCharsets.UTF_8));
    }

    static byte[] send(ZaldaVikServer server, String path, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    /** Another phone of the family, played by the test. */
    static final class OtherPhone {
        final ZaldaVikServer server;
        final String authId;
        final String uuid;

        OtherPhone(ZaldaVikServer server, String authId, String uuid) {
            this.server = server;
            this.authId = authId;
            this.uuid = uuid;
        }

        /** Joins the family by its invitation code, logs in and sends its profile. */
        static OtherPhone join(ZaldaVikServer server, String familyId, String deviceId, String name) throws Exception {
            String icode = server.family(familyId).icode;
            post(server, "/family/api/authorize/invitationcode", new JSONObject().put("icode", icode).put("deviceid", deviceId));
            JSONObject auth = post(server, "/family/api/authorize?type=3", new JSONObject().put("emailid", "")
                    .put("password", "").put("deviceid", deviceId).put("familyname", "").put("isfirst", "false"));
            OtherPhone phone = new OtherPhone(server, auth.getString("authid"), auth.getString("uuid"));
            phone.call("/family/api/deviceprofile/addmember", new JSONObject().put("familyid", familyId)
                    .put("uuid", phone.uuid).put("name", name).put("c2dm", "token-" + deviceId).put("clientversion", "1.1.44_08Aug24"));
            return phone;
        }

        JSONObject call(String path, JSONObject body) throws Exception {
            JSONObject answer = post(server, path, body.put("authid", authId));
            if (answer.getInt("status") != 200) {
                throw new AssertionError(path + " answered " + answer);
            }
            return answer;
        }

        /** Uploads one own fix, as its app's upload worker does. */
        void uploadFix(long time, double lat, double lon) throws Exception {
            send(server, "/family/api/event?authid=" + authId, "application/xml",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><events ><gps timestamp=\"" + time + "\" latitude=\"" + lat
                            + "\" longitude=\"" + lon + "\" range=\"12.0\" speed=\"0.0\" battery=\"80\" charging=\"0\" ></gps></events>");
        }

        /** One of its messages (an alert when type is 4) as the server relays it to this phone (msg_cmd's "msg"). */
        void relays(String familyId, int type, String msgType, String body, long time, int placeId) throws Exception {
            JSONObject msg = new JSONObject().put("msgid", time).put("body", body).put("contenttype", "").put("msgtype", msgType)
                    .put("familyid", familyId).put("sendername", "").put("senderuuid", uuid).put("status", 0)
                    .put("timestamp", time).put("timestampextra", 0).put("placeid", placeId);
            push("msg_cmd", "msg", new JSONObject().put("type", type).put("to", familyId).put("msg", msg).toString());
        }

        /** Adds a place to the family, as its place editor does. */
        String addPlace(String familyId, String name, double lat, double lon) throws Exception {
            JSONObject place = new JSONObject().put("familyid", familyId).put("name", name).put("lat", String.valueOf(lat))
                    .put("long", String.valueOf(lon)).put("range", "200").put("direction", "0").put("members", new JSONArray());
            return call("/family/api/place/add", new JSONObject().put("familyid", familyId).put("place", place)).getString("id");
        }
    }
}
