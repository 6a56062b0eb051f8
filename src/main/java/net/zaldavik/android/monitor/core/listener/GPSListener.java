package net.zaldavik.android.monitor.core.listener;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.core.LocationReceiver;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.PermissionManager;

/**
 * Tracks this device's own position. startListening asks the fused location provider for a fix
 * every gpsinterval seconds, delivered to LocationReceiver, which uploads each fix as a GPSEvent.
 * The updates are tied to the PendingIntent from createLocationPendingIntent, so they go on after
 * the caller is gone and any instance can stop them.
 */
public class GPSListener {

    public FusedLocationProviderClient locationClient = null;

    public GPSListener() {
    }

    /**
     * The same intent every time, so a new request replaces the earlier one and removal matches
     * it. Mutable, because location services add the fixes to it.
     */
    public final PendingIntent createLocationPendingIntent() {
        Intent intent = new Intent(FamilyContant.appContext, LocationReceiver.class);
        intent.setAction("net.zaldavik.android.action.LOCATION_UPDATE");
        return PendingIntent.getBroadcast(FamilyContant.appContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Does nothing without location permission.
     */
    public final void startListening() {
        if (!PermissionManager.hasLocationPermission(FamilyContant.appContext)) {
            if (LogWriter.isLoggable(Log.WARN)) {
                LogWriter.log(Log.WARN, "GPSListener : startListening not permitted");
            }
            return;
        }
        // The interval setting is in seconds.
        long interval = DatabaseInterface.getMinimumInterval("gpsinterval") * 1000L;
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "GPSListener : startListening interval : " + interval);
        }
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval).build();
        locationClient = LocationServices.getFusedLocationProviderClient(FamilyContant.appContext);
        locationClient.requestLocationUpdates(request, createLocationPendingIntent());
    }

    public final void disableUpdates() {
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "GPSListener : disableUpdates");
        }
        LocationServices.getFusedLocationProviderClient(FamilyContant.appContext).removeLocationUpdates(createLocationPendingIntent());
    }
}
