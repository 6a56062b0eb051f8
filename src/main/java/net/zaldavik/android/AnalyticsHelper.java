/*
 * Sends analytics events and screen names to Firebase Analytics, tagging every event with the
 * current family id and member id taken from Config.
 */
package net.zaldavik.android;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import net.zaldavik.android.monitor.util.Config;

public class AnalyticsHelper {
    private final List<String> logged = new ArrayList<>();

    public interface MESSAGE {
    }

    public interface CUSTOM_EVENT {
    }

    /**
     * A null bundle is replaced with a new one; a passed bundle is changed in place, so the
     * caller's bundle ends up holding family_id and member_id.
     */
    public static void logEvent2(Activity context, String event, Bundle eventBundle){
        if (eventBundle == null) {
            eventBundle = new Bundle();
        }
        eventBundle.putString("family_id", Config.getFamilyId());
        eventBundle.putString("member_id", Config.getString2("uuidFP"));
        FirebaseAnalytics.getInstance(context).logEvent(event, eventBundle);
    }

    /**
     * Records screenName as the current screen for this activity, with no screen class override.
     */
    public static void setCurrentScreen2(Activity context, String screenName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setCurrentScreen(context, screenName, null);
    }
}
