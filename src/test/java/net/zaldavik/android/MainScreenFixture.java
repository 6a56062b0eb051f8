package net.zaldavik.android;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.zaldavik.android.core.AddFamilyMember;
import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.fcm.MyFirebaseMessagingService;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.protocol.RegisterResponseNew;
import net.zaldavik.android.workers.RegistrarWorker;
import net.zaldavik.stub.server.ZaldaVikServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the main screen tests share: this phone's family made through the app's own classes, the
 * other phones of the family (played by the test, posting what their apps post), and looks at
 * the screen.
 */
final class MainScreenFixture {

    private MainScreenFixture() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The host's part: WorkManager as the manifest's start-up provider makes it, and the
     * permissions the user granted on the permission screen. The app's statics that outlive a
     * test in Robolectric's shared class loader are dropped (a new process starts without them).
     */
    static void freshInstall() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.INTERNET);
        DatabaseInterface.instance = null;
        DatabaseInterface.dbHelper = null;
        DatabaseInterface.writableDb = null;
        DatabaseInterface.readableDb = null;
        DatabaseInterface.databasePath = app().getFilesDir() + "/ZaldaVik/ZaldaVik.db";
        GetFamilyMembers.memberResponse = null;
        RegistrarWorker.registerResponse = new RegisterResponseNew();
        Config.setBoolean("getstartedfeaturefp", true);
    }

    /** This phone creates a family (as the create screen does), sends its profile and syncs. */
    static String createOwnFamily(ZaldaVikServer server, String email, String familyName, String memberName) {
        // Firebase hands a fresh install its push token (the host's part).
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-" + memberName);
        Config.setString("emailid", email);
        Config.setString("password", "secret1");
        Config.setString("familyname", familyName);
        assertEquals(200, Authorize.authorize(1, true));
        Config.setString("memberName", memberName);
        assertEquals(200, AddFamilyMember.addMember());
        assertEquals(200, RegistrarWorker.sendRegisterRequest());
        return Config.getFamilyId();
    }

    /** Another phone joins the family by its invitation code and sends its profile; returns its authid. */
    static String otherPhoneJoins(ZaldaVikServer server, String familyId, String deviceId, String name) throws Exception {
        post(server, "/family/api/authorize/invitationcode",
                new JSONObject().put("icode", server.family(familyId).icode).put("deviceid", deviceId));
        JSONObject auth = post(server, "/family/api/authorize?type=3",
                new JSONObject().put("deviceid", deviceId).put("emailid", "").put("password", ""));
        String authId = auth.getString("authid");
        post(server, "/family/api/deviceprofile/addmember",
                new JSONObject().put("authid", authId).put("familyid", familyId).put("name", name));
        return authId;
    }

    /** That phone uploads one own position, taken the given time ago. */
    static void otherPhoneReportsPosition(ZaldaVikServer server, String authId, long agoMillis, String battery) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><events ><gps  timestamp=\""
                + (System.currentTimeMillis() - agoMillis) + "\"  latitude=\"52.52\"  longitude=\"13.40\"  range=\"12.0\"  speed=\"0.0\"  battery=\""
                + battery + "\"  charging=\"0\" ></gps></events>";
        send(server, "/family/api/event?authid=" + authId, xml.getBytes(StandardCharsets.UTF_8));
    }

    static String uuidOf(ZaldaVikServer server, String authId) {
        for (ZaldaVikServer.Member m : server.members()) {
            if (m.authId.equals(authId)) {
                return m.uuid;
            }
        }
        throw new AssertionError("no member with authid " + authId);
    }

    static JSONObject post(ZaldaVikServer server, String path, JSONObject body) throws Exception {
        JSONObject answer = new JSONObject(send(server, path, body.toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals(path + " " + answer, 200, answer.getInt("status"));
        return answer;
    }

    private static String send(ZaldaVikServer server, String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The texts of the visible views under root. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Lays the views under root out on a phone-sized screen, as a drawn frame does. */
    static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
    }

    /** The first visible view under root showing exactly this text, or null. */
    static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog shown last, when it is showing. */
    static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static AlertDialog shownAlert() {
        return (AlertDialog) shownDialog();
    }

    static Intent nextStarted() {
        return AppTestSupport.nextStartedActivity(5000);
    }

    /** A fresh install whose phone created the Smiths on the replacement server, Mom its member. */
    public abstract static class MomsFamily {
        @org.junit.Rule
        public AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

        String familyId;

        @org.junit.Before
        public void setUp() {
            freshInstall();
            familyId = createOwnFamily(rule.server, "mom@example.com", "Smiths", "Mom");
        }

        /** Dad joins from his phone and reports his position (80% battery) that long ago; this phone syncs. */
        String dadReportsAndThisPhoneSyncs(long agoMillis) throws Exception {
            String dad = otherPhoneJoins(rule.server, familyId, "phone-dad", "Dad");
            otherPhoneReportsPosition(rule.server, dad, agoMillis, "80");
            net.zaldavik.android.workers.RegistrarWorker.sendRegisterRequest();
            return dad;
        }
    }
}
