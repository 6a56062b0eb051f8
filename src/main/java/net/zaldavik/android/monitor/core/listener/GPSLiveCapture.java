package net.zaldavik.android.monitor.core.listener;

import android.content.ContentValues;
import android.util.Log;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.protocol.GPSEvent;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;

/**
 * Keeps a fix this device just took as its own latest location, so that its own marker and the
 * last-location-time checks see it before the server sends it back.
 */
public class GPSLiveCapture {

    /**
     * Stores the event as a LOCATION row of this member in the active family, with the same
     * columns GetLocationWorker fills for fetched locations. A failed insert is only logged.
     */
    public static void captureForEvent(GPSEvent event) {
        ContentValues values = new ContentValues();
        values.put("_time", event.timestamp);
        values.put("_longitude", event.longitude);
        values.put("_latitude", event.latitude);
        values.put("_altitude", "");
        values.put("_accuracy", event.range);
        values.put("_battery", event.battery);
        values.put("_ischarging", event.charging);
        values.put("_speed", event.speed);
        values.put("_memberid", Config.getString2("uuidFP"));
        values.put("_type", 0);
        values.put("_alerttype", 3);
        values.put("_geofencetype", 3);
        values.put("_placeid", 0);
        values.put("_familyid", Config.getFamilyId());
        try {
            final DatabaseInterface databaseInterface = DatabaseInterface.getInstance();
            databaseInterface.insertOrThrow("LOCATION", values);
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "captureForEvent : " + event);
        }
    }
}
