package net.zaldavik.android;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import net.zaldavik.stub.server.ZaldaVikServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the onboarding tests share: the launch intent, and another phone's requests to the server. */
final class OnboardingFixture {

    private OnboardingFixture() {
    }

    /** The launcher intent, resolved from the manifest as Android does. */
    static Intent launcherIntent() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        return launch.setClassName(RuntimeEnvironment.getApplication(), name);
    }

    /** A request of another phone (not this app) to the replacement server; the JSON answer. */
    static JSONObject post(ZaldaVikServer server, String pathAndQuery, JSONObject body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(server.baseUrl() + pathAndQuery).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Another phone creates a family; returns the server's answer (familyid, icode, authid, uuid). */
    static JSONObject otherPhoneCreatesFamily(ZaldaVikServer server, String deviceId, String email, String password)
            throws Exception {
        return post(server, "/family/api/authorize?type=1", new JSONObject().put("emailid", email)
                .put("password", password).put("deviceid", deviceId).put("familyname", "Others").put("isfirst", "true"));
    }

    /** Another phone joins a family by its invitation code. */
    static void otherPhoneJoins(ZaldaVikServer server, String deviceId, String icode) throws Exception {
        post(server, "/family/api/authorize/invitationcode", new JSONObject().put("icode", icode).put("deviceid", deviceId));
    }

    /** Waits for the app's message dialog (Helper.showMessageDialog) with the given text. */
    static void assertMessageDialog(int stringId) {
        String expected = RuntimeEnvironment.getApplication().getString(stringId);
        assertTrue("dialog: " + expected, AppTestSupport.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            return dialog != null && dialog.isShowing() && message != null && expected.equals(message.getText().toString());
        }, 10000));
    }

    /** Whether a progress dialog, old-style or the app's own, is still showing. */
    static boolean progressShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && (d instanceof android.app.ProgressDialog || d.findViewById(R.id.progress_message_text) != null));
    }

    /** The screen that the create/join screen's button opens, started with the intent it builds. */
    static <T extends android.app.Activity> T openedFromCreateJoin(int button, Class<T> screen) {
        CreateJoinFamilyActivityNew createJoin = org.robolectric.Robolectric.buildActivity(CreateJoinFamilyActivityNew.class).setup().get();
        createJoin.findViewById(button).performClick();
        Intent next = org.robolectric.Shadows.shadowOf(createJoin).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(screen, next).setup().get();
    }
}
