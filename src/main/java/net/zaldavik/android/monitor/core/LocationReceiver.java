package net.zaldavik.android.monitor.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;

import net.zaldavik.android.com.monitor.core.HTTPTransport;
import net.zaldavik.android.com.monitor.core.MessagingService;
import net.zaldavik.android.com.monitor.protocol.SendMessage;
import net.zaldavik.android.geofences.Constants;
import net.zaldavik.android.monitor.protocol.GPSEvent;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.Connectivity;

/**
 * Receives what location services deliver for this device: geofence transitions
 * (Helper.getGeofencePendingIntent) and own position fixes (GPSListener.createLocationPendingIntent).
 * A transition becomes a place alert to the family, a fix becomes an uploaded GPSEvent.
 */
public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "LocationReceiver : onReceive : " + action);
        }
        if ("net.zaldavik.android.action.GEOFENCE_EVENT".equals(action)) {
            onGeofenceEvent(context, intent);
        } else if ("net.zaldavik.android.action.LOCATION_UPDATE".equals(action)) {
            onLocationUpdate(context, intent);
        }
    }

    /**
     * Uploads the newest fix of the delivered batch.
     */
    public final void onLocationUpdate(Context context, Intent intent) {
        LocationResult result = LocationResult.extractResult(intent);
        if (result == null || result.getLastLocation() == null) {
            return;
        }
        Location location = result.getLastLocation();
        GPSEvent event = new GPSEvent();
        event.range = location.getAccuracy();
        event.latitude = location.getLatitude();
        event.longitude = location.getLongitude();
        event.timestamp = location.getTime();
        event.speed = location.getSpeed();
        event.battery = Helper.getBatteryLevel(context);
        event.charging = Helper.isCharging(context);
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "getLocationData : " + event.toString());
        }
        Helper.uploadEvent(event);
    }

    /**
     * Enter gives an "in" alert and exit an "out" alert for each triggering place. The request id
     * of a geofence is the place id, which Constants.registry maps back to the Place. The registry
     * is static and empty again after a process restart, so it is then refilled the way
     * buildGeofencingRequest fills it. The alerts are sent off the main thread.
     */
    public final void onGeofenceEvent(final Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            if (LogWriter.isLoggable(Log.ERROR)) {
                LogWriter.log(Log.ERROR, "LocationReceiver : geofence error : " + (event == null ? "no event" : event.getErrorCode()));
            }
            return;
        }
        int transition = event.getGeofenceTransition();
        final String msgType;
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            msgType = "in";
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            msgType = "out";
        } else {
            return;
        }
        final Location location = event.getTriggeringLocation();
        List<Geofence> geofences = event.getTriggeringGeofences();
        if (geofences == null) {
            return;
        }
        final ArrayList<Place> places = new ArrayList<Place>();
        for (Geofence geofence : geofences) {
            String placeId = geofence.getRequestId();
            Place place = Constants.registry.get(placeId);
            if (place == null) {
                Helper.buildGeofencingRequest();
                place = Constants.registry.get(placeId);
            }
            if (place != null) {
                places.add(place);
            } else if (LogWriter.isLoggable(Log.WARN)) {
                LogWriter.log(Log.WARN, "LocationReceiver : unknown place : " + placeId);
            }
        }

        final PendingResult pendingResult = goAsync();
        new Thread() {
            @Override
            public void run() {
                try {
                    for (Place place : places) {
                        sendPlaceAlert(context, place, msgType, location);
                    }
                } catch (Exception e) {
                    LogWriter.logException(e);
                } finally {
                    pendingResult.finish();
                }
            }
        }.start();
    }

    /**
     * Sends the alert the way family members receive it: message type 4 with msgtype "in"/"out",
     * the place id and the place's family, and as body "msgtype,latitude,longitude,accuracy" of
     * the triggering fix (only the msgtype when there is none). When offline, or when the send
     * fails, the message is queued with the other unsent messages instead.
     */
    public final void sendPlaceAlert(Context context, Place place, String msgType, Location location) {
        String body = msgType;
        if (location != null) {
            body = msgType + "," + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy();
        }
        long now = System.currentTimeMillis();
        SMSData data = new SMSData(now, body, 1);
        data.status = 3;
        data.contact = place.familyId;
        data.configKey = place.familyId;
        data.attachment = msgType;

        SendMessage message = new SendMessage(data);
        message.type = 4;
        message.msg.senderUuid = Config.getString2("uuidFP");
        message.msg.familyId = place.familyId;
        message.msg.msgType = msgType;
        message.msg.placeId = Integer.parseInt(place.address);
        message.msg.body = body;
        message.msg.timestamp = now;
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "LocationReceiver : place alert : " + message.toJson());
        }

        boolean sent = Connectivity.isConnected(context) && new HTTPTransport(context).sendMessage(message);
        if (!sent) {
            MessagingService.addPersistMsg(context, message.toJson());
        }
    }
}
