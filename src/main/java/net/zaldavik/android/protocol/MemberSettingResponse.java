package net.zaldavik.android.protocol;

import android.text.TextUtils;
import android.util.Log;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONObject;

/**
 * Settings of one member, set by an admin: location updates (gps), the speed alert, the upload
 * size limit and whether messages may go over mobile data. The communication flag is kept twice,
 * as 1 or 0 and as a boolean; parse sets both and the settings screen keeps them in step.
 */
public class MemberSettingResponse {

	public static class GPSData {
		public boolean enabled;
		/** Seconds between location updates. */
		public int interval;
	}

	public GPSData gps = new GPSData();
	public int speedLimit;
	public boolean speedLimitEnabled;
	/** Bytes. */
	public int fileSizeLimit;
	public int allowCommunicationOverData;
	public boolean communicationOverDataAllowed;

	/**
	 * Reads "gps" {"enabled","interval"}, "speedlimit", "speedlimitenabled", "filesizelimit" and
	 * "allowcommunicationoverdata". Numbers and booleans may come as strings. A missing or
	 * unreadable key is logged and leaves its field as it was.
	 */
	public final synchronized void parse(String data) {
		if (TextUtils.isEmpty(data)) {
			if (LogWriter.isLoggable(Log.INFO)) {
				LogWriter.log(Log.INFO, "blank data to parse...");
			}
			return;
		}

		JSONObject json = null;
		try {
			json = new JSONObject(data);
		} catch (Exception e) {
			LogWriter.logException(e);
			return;
		}

		try {
			JSONObject gpsObject = json.getJSONObject("gps");
			try {
				gps.enabled = gpsObject.getBoolean("enabled");
			} catch (Exception e) {
				LogWriter.logException(e);
			}
			try {
				gps.interval = gpsObject.getInt("interval");
			} catch (Exception e) {
				LogWriter.logException(e);
			}
		} catch (Exception e) {
			LogWriter.logException(e);
		}

		try {
			speedLimit = json.getInt("speedlimit");
		} catch (Exception e) {
			LogWriter.logException(e);
		}

		try {
			speedLimitEnabled = json.getBoolean("speedlimitenabled");
		} catch (Exception e) {
			LogWriter.logException(e);
		}

		try {
			fileSizeLimit = json.getInt("filesizelimit");
		} catch (Exception e) {
			LogWriter.logException(e);
		}

		try {
			allowCommunicationOverData = json.getInt("allowcommunicationoverdata");
			communicationOverDataAllowed = allowCommunicationOverData == 1;
		} catch (Exception e) {
			LogWriter.logException(e);
		}
	}

	/**
	 * The keys parse reads, every value as a string.
	 */
	public final synchronized String toJson() {
		JSONObject json = new JSONObject();
		try {
			JSONObject gpsObject = new JSONObject();
			gpsObject.put("enabled", String.valueOf(gps.enabled));
			gpsObject.put("interval", String.valueOf(gps.interval));
			json.put("gps", gpsObject);
			json.put("speedlimit", String.valueOf(speedLimit));
			json.put("speedlimitenabled", String.valueOf(speedLimitEnabled));
			json.put("filesizelimit", String.valueOf(fileSizeLimit));
			json.put("allowcommunicationoverdata", String.valueOf(allowCommunicationOverData));
		} catch (Exception e) {
			LogWriter.logException(e);
		}
		return json.toString();
	}
}
