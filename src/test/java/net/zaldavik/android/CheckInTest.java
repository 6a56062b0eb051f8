package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** U22/U23: checking in sends the place and address to the family; the detail screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    @Rule
    public AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void checkInSendsThePlaceAndAddressToTheFamilyAndShowsTheDetail() throws Exception {
        AppTestSupport.Family family = AppTestSupport.Family.create(rule.server);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CheckInActivity.class)).setup().get();

        // Fused location (Play services) hands the app's callback a fix.
        Location fix = new Location("fused");
        fix.setLatitude(52.52);
        fix.setLongitude(13.41);
        fix.setAccuracy(12);
        checkIn.locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        // Robolectric's Geocoder has no answer for the app's own instance; the user names the place.
        AppTestSupport.idleUntil(() -> !checkIn.address.isEmpty(), 3000);
        ((EditText) checkIn.findViewById(R.id.address_input)).setText("Alexanderplatz 1");

        checkIn.findViewById(R.id.checkInButton).performClick();
        Intent detail = AppTestSupport.nextStartedActivity(1000);
        assertEquals(CheckInDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(checkIn.isFinishing());
        assertTrue(AppTestSupport.idleUntil(() -> !rule.server.family(family.familyId).messages.isEmpty(), 5000));
        Map<String, Object> sent = rule.server.family(family.familyId).messages.get(0);
        @SuppressWarnings("unchecked")
        Map<String, Object> msg = (Map<String, Object>) sent.get("msg");
        assertEquals(family.familyId, sent.get("to"));
        assertEquals("checkin", msg.get("msgtype"));
        JSONObject body = new JSONObject(String.valueOf(msg.get("body")));
        assertEquals("52.52", body.getString("latitude"));
        assertEquals("Alexanderplatz 1", body.getString("address"));

        CheckInDetailActivity shown = Robolectric.buildActivity(CheckInDetailActivity.class, detail).setup().get();
        AppTestSupport.idleUntil(() -> false, 300);
        // Its address shows once the map is ready (Google Maps, not here); the coordinates show now.
        assertTrue(showsText(shown.getWindow().getDecorView(), "52.52"));
        assertEquals("Alexanderplatz 1", shown.address);
    }
}
