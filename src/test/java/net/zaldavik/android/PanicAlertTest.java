package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import net.zaldavik.android.workers.GetLocationWorker;
import net.zaldavik.android.monitor.util.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** U21: the panic screen counts down, then alerts the family and offers SMS and call. */
@RunWith(RobolectricTestRunner.class)
public class PanicAlertTest {

    @Rule
    public AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

    private AppTestSupport.Family family;

    private PanicAlertActivity startPanic(int seconds) throws Exception {
        family = AppTestSupport.Family.create(rule.server);
        ChildSettingPreference.putIntPref(RuntimeEnvironment.getApplication(), seconds, "key_panic_time");
        ChildSettingPreference.putStringPref(RuntimeEnvironment.getApplication(), "key_contact", "+4915112345");
        // This phone's last position, as its own upload left it on the server.
        AppTestSupport.Family.upload(rule.server, Config.getString("authid"),
                new double[]{System.currentTimeMillis() - 60_000L, 52.5, 13.4});
        assertEquals(200, GetLocationWorker.fetchLocations());
        return Robolectric.buildActivity(PanicAlertActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PanicAlertActivity.class)).setup().get();
    }

    @Test
    public void countdownEndsWithTheAlertToTheFamilyAndTheContactsSmsAndCall() throws Exception {
        PanicAlertActivity panic = startPanic(3);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(rule.server.family(family.familyId).messages.isEmpty());

        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(panic.isFinishing());
        // The shadow hands the started screens back latest first: the dialer, then the SMS app.
        Intent dial = Shadows.shadowOf(panic).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4915112345", dial.getDataString());
        Intent sms = Shadows.shadowOf(panic).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+4915112345", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("http://maps.google.com/?q=52.5,13.4"));

        assertTrue(AppTestSupport.idleUntil(() -> !rule.server.family(family.familyId).messages.isEmpty(), 5000));
        Map<String, Object> sent = rule.server.family(family.familyId).messages.get(0);
        @SuppressWarnings("unchecked")
        Map<String, Object> msg = (Map<String, Object>) sent.get("msg");
        assertEquals(family.familyId, sent.get("to"));
        assertEquals("Panic", msg.get("msgtype"));
        assertTrue(String.valueOf(msg.get("body")).contains("http://maps.google.com/?q=52.5,13.4"));
    }

    @Test
    public void cancelDuringTheCountdownSendsNothing() throws Exception {
        PanicAlertActivity panic = startPanic(3);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        panic.findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);

        assertTrue(panic.isFinishing());
        assertNull(Shadows.shadowOf(panic).getNextStartedActivity());
        AppTestSupport.idleUntil(() -> false, 500);
        assertTrue(rule.server.family(family.familyId).messages.isEmpty());
    }

    @Test
    public void noDelaySendsAtOnceAndATurnedScreenSendsOnlyOnce() throws Exception {
        PanicAlertActivity panic = startPanic(0);
        assertTrue(panic.isFinishing());
        assertTrue(AppTestSupport.idleUntil(() -> rule.server.family(family.familyId).messages.size() == 1, 5000));

        ChildSettingPreference.putIntPref(RuntimeEnvironment.getApplication(), 3, "key_panic_time");
        ActivityController<PanicAlertActivity> turned = Robolectric.buildActivity(PanicAlertActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PanicAlertActivity.class)).setup();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        turned.recreate();
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        AppTestSupport.idleUntil(() -> false, 500);
        assertEquals(2, rule.server.family(family.familyId).messages.size());
    }
}
