/*
 * Receives fused location updates used to share the user's position. A missing location leads to a
 * dialog asking the user to turn on location or grant permission. The first fix accurate to 30
 * metres or better stops updates and opens a share chooser with the coordinates filled into a
 * message template. Less accurate fixes are ignored, so updates keep arriving until one qualifies.
 */
package net.zaldavik.android.fragments;

import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import net.zaldavik.android.AnalyticsHelper;
import net.zaldavik.android.R;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

class HomeFragment$29 extends LocationCallback {
    public final HomeFragment fragment;

    public HomeFragment$29(HomeFragment homeFragment) {
        super();
        this.fragment = homeFragment;
    }

    @Override
    public final void onLocationResult(LocationResult result) {
        super.onLocationResult(result);
        Location location = result.getLastLocation();
        // Starts true and is cleared only when location services are on. A null fix with services
        // off therefore asks the user to enable location, while a null fix with services on is
        // treated as a permission problem.
        boolean locationDisabled = true;
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "FusedLocationManager : Location updated : " + location);
        }
        if (location == null) {
            if (!Helper.isActivityGone(this.fragment.activity)) {
                if (Helper.isLocationEnabled(this.fragment.activity)) {
                    locationDisabled = false;
                }
                if (locationDisabled) {
                    Helper.showEnableLocationDialog(this.fragment.activity);
                } else {
                    Helper.showLocationPermissionDialog(this.fragment.activity);
                }
            }
        } else if (location.getAccuracy() <= 30.0f) {
            // Updates are stopped first so that a later qualifying fix cannot open a second
            // chooser. Example: a fix with accuracy 45.0 falls through and is ignored, while one
            // with 12.5 reaches this branch.
            this.fragment.fusedLocationManager.stopLocationUpdates();
            String latitude = String.valueOf(location.getLatitude());
            String longitude = String.valueOf(location.getLongitude());
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", fragment.getString(R.string.share_location_message).replace("xxlatxx", latitude).replace("xxlngxx", longitude));
            fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.share_my_location)));
            AnalyticsHelper.logEvent2(this.fragment.activity, "Share_Location", null);
        }
    }
}
