package net.zaldavik.android;

import android.content.Intent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import net.zaldavik.android.core.AddFamilyMember;
import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.core.ZaldaVikRegistrar;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.core.GetQuickLocation;
import net.zaldavik.android.core.MemberSetting;
import net.zaldavik.android.geofences.Constants;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.workers.CallWorker;
import net.zaldavik.android.protocol.RegisterResponseNew;
import net.zaldavik.android.workers.RegistrarWorker;

import net.zaldavik.stub.server.ZaldaVikServer;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** What the job tests share: the replacement server, and waiting for the app's background work. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** A fresh replacement server for each test, with the app pointed at it. */
    public static final class ServerRule extends ExternalResource {
        public ZaldaVikServer server;

        @Override
        protected void before() throws Throwable {
            freshProcess();
            server = ZaldaVikServer.start(0);
            System.setProperty("zaldavik.server", server.baseUrl());
        }

        @Override
        protected void after() {
            System.clearProperty("zaldavik.server");
            server.stop();
        }
    }

    /**
     * A fresh app process for each test: the app keeps its database and caches in static fields,
     * which outlive Robolectric's per-test application.
     */
    static void freshProcess() {
        try {
            // Branch's session, started by the app's Application, is a static one too.
            java.lang.reflect.Field branch = io.branch.referral.Branch.class.getDeclaredField("branchReferral_");
            branch.setAccessible(true);
            branch.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        io.branch.referral.Branch branchSession = io.branch.referral.Branch.getAutoInstance(RuntimeEnvironment.getApplication());
        // With no network here its answer is always the same error: have it at once.
        branchSession.setRetryCount(0);
        branchSession.setNetworkConnectTimeout(500);
        branchSession.setNetworkTimeout(500);
        DatabaseInterface.instance = null;
        DatabaseInterface.databasePath = RuntimeEnvironment.getApplication().getFilesDir() + "/ZaldaVik/ZaldaVik.db";
        DatabaseInterface.dbHelper = null;
        DatabaseInterface.writableDb = null;
        DatabaseInterface.readableDb = null;
        net.zaldavik.android.monitor.util.Helper.geofencePendingIntent = null;
        CallWorker.listener = null;
        if (net.zaldavik.android.monitor.core.CallService.timerManager != null) {
            net.zaldavik.android.monitor.core.CallService.timerManager.timer.cancel();
        }
        net.zaldavik.android.monitor.core.CallService.serviceRunning = false;
        net.zaldavik.android.monitor.core.CallService.mGPSListener = null;
        net.zaldavik.android.monitor.core.CallService.listeners.clear();
        RegistrarWorker.database = null;
        GetFamilyMembers.memberResponse = null;
        GetPlaces.placesResponse = null;
        MemberSetting.settingsByUuid = null;
        GetQuickLocation.quickLocationResponse.locationsByUuid.clear();
        Constants.registry.clear();
        RegistrarWorker.registerResponse = null;
        net.zaldavik.android.core.ZaldaVikRegistrar.registerResponse = null;
        SmsBroadcastReceiver.handler = null;
        for (java.util.Map<String, Integer> ids : java.util.Arrays.asList(ZaldaVikNotification.notificationCache,
                ZaldaVikNotification.checkinCounts, ZaldaVikNotification.geofenceCounts, ZaldaVikNotification.notificationIds,
                ZaldaVikNotification.speedCounts, ZaldaVikNotification.messageCounts)) {
            ids.clear();
        }
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results to it),
     * for at most the given time; returns whether it held.
     */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** An app on the phone (a host) that answers this intent. */
    public static void hostAnswers(Intent intent) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "host.app";
        info.activityInfo.name = "host.app.Main";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Waits for the next screen the app starts, or null when none starts in time. */
    public static Intent nextStartedActivity(long millis) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** The family e-mail and password signUp creates. */
    public static final String FAMILY_EMAIL = "ann@example.com";
    public static final String FAMILY_PASSWORD = "secret1";

    /**
     * This phone creates a family as its create and profile screens do (the app's own requests:
     * authorize type 1, add member "Ann") and syncs it, so the app is signed in as its admin.
     */
    public static void signUp() {
        Config.setString("emailid", FAMILY_EMAIL);
        Config.setString("password", FAMILY_PASSWORD);
        Config.setString("familyname", "Smiths");
        Config.setString("memberName", "Ann");
        org.junit.Assert.assertEquals(200, Authorize.authorize(1, true));
        org.junit.Assert.assertEquals(200, AddFamilyMember.addMember());
        org.junit.Assert.assertEquals(200, new ZaldaVikRegistrar().registerWithServer());
    }

    /**
     * A family on the replacement server as the app sets it up on this phone (created, own member
     * added, registered, members fetched), plus a second member on another phone whose positions
     * that phone uploads. Call it inside a test with the ServerRule's server running.
     */
    public static final class Family {
        public String familyId;
        public String myUuid;
        public String otherUuid;
        public String otherAuthId;

        public static Family create(ZaldaVikServer server) throws Exception {
            Family f = new Family();
            Config.setString("familyname", "Smiths");
            Config.setString("emailid", "smiths@example.com");
            Config.setString("password", "secret1");
            Config.setString("memberName", "Anna");
            if (Authorize.authorize(1, true) != 200 || AddFamilyMember.addMember() != 200) {
                throw new IllegalStateException("the app could not create its family");
            }
            f.familyId = Config.getFamilyId();
            f.myUuid = Config.getString("uuidFP");
            // The other phone joins by the invitation code and adds its member.
            JSONObject device = new JSONObject().put("deviceid", "other-phone")
                    .put("icode", server.family(f.familyId).icode);
            post(server, "/family/api/authorize/invitationcode", device);
            JSONObject auth = post(server, "/family/api/authorize?type=3", device.put("emailid", "").put("password", ""));
            f.otherUuid = auth.getString("uuid");
            f.otherAuthId = auth.getString("authid");
            post(server, "/family/api/deviceprofile/addmember", new JSONObject().put("authid", f.otherAuthId)
                    .put("familyid", f.familyId).put("uuid", f.otherUuid).put("name", "Bob"));
            Config.setBoolean("getstartedfeaturefp", true);
            // What androidx.startup's provider does when the app process starts.
            AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(WorkManagerInitializer.class);
            // The registrar's run as RegistrarWorker.doWork starts it (WorkManager's schedulers
            // do not run work under Robolectric), with the caches the app loads on first use.
            RegistrarWorker.registerResponse = new RegisterResponseNew();
            GetFamilyMembers.getMemberResponse();
            int registered = RegistrarWorker.sendRegisterRequest();
            if (registered != 200 || !DatabaseInterface.getFamilyList(1).contains(f.familyId)
                    || !"Bob".equals(GetFamilyMembers.getMemberName(f.otherUuid, f.familyId))) {
                throw new IllegalStateException("the app's registrar did not fetch the family: " + registered);
            }
            return f;
        }

        /** The phone of authId uploads these fixes ({time, latitude, longitude} each). */
        public static void upload(ZaldaVikServer server, String authId, double[]... fixes) throws Exception {
            StringBuilder xml = new StringBuilder("<events>");
            for (double[] fix : fixes) {
                xml.append("<gps timestamp=\"").append((long) fix[0]).append("\" latitude=\"").append(fix[1])
                        .append("\" longitude=\"").append(fix[2])
                        .append("\" range=\"10\" speed=\"0\" battery=\"80\" charging=\"0\"></gps>");
            }
            send(server, "/family/api/event?authid=" + authId, "application/xml", xml.append("</events>").toString());
        }

        public static JSONObject post(ZaldaVikServer server, String path, JSONObject body) throws Exception {
            JSONObject answer = new JSONObject(send(server, path, "application/json", body.toString()));
            if (answer.getInt("status") != 200) {
                throw new IllegalStateException(path + " answered " + answer);
            }
            return answer;
        }

        private static String send(ZaldaVikServer server, String path, String type, String body) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /** A host app's content provider that only answers queries (contacts app, gallery). */
    public abstract static class HostProvider extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
