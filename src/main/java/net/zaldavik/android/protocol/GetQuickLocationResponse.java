/*
 * Parses a "Locations" array into a map from member uuid to its Location, replacing the map's
 * contents on each call. For a repeated uuid the later entry wins. The exception is the uuid
 * stored in Config under "uuidFP": for that uuid, an entry whose time is earlier than the one
 * already stored is skipped.
 */
package net.zaldavik.android.protocol;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetQuickLocationResponse {

	public HashMap<String, Location> locationsByUuid = new HashMap<String, Location>();

	public final synchronized void parseQuickLocations(String data) {
		// Cleared first, so blank or malformed data leaves an empty map.
		locationsByUuid.clear();

		if (TextUtils.isEmpty(data)) {
			if (LogWriter.isLoggable(Log.INFO)) {
				LogWriter.log(Log.INFO, "blank data to parse...");
			}
			return;
		}

		JSONArray locationArray = null;

		try {
			JSONObject jsonResponse = new JSONObject(data);
			locationArray = jsonResponse.getJSONArray("Locations");
		} catch (Exception e) {
			LogWriter.logException(e);
			return;
		}

		try {

			for (int i = 0; i < locationArray.length(); ++i) {

				JSONObject object = locationArray.getJSONObject(i);

				Location loc = new Location();

				String uuid = "";

				try {
					uuid = object.getString("uuid");
					loc.memberId = uuid;
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					// For that uuid, entries with times 1000 then 900 keep 1000, and entries with
					// times 900 then 1000 also keep 1000. If either time fails to parse as a long,
					// the exception is caught below and the entry goes on without a time.
					if (uuid.equals(Config.getString2("uuidFP"))) {
						Location prevLoc = locationsByUuid.get(uuid);

						// skip an older location of this device
						if (prevLoc != null) {
							long prevLocTime = Long.valueOf(prevLoc.time);
							long currLocTime = object.getLong("time");

							if (prevLocTime > currLocTime) {
								continue;
							}
						}
						String time = object.getString("time");
						loc.time = time;
					} else {
						String time = object.getString("time");
						loc.time = time;
					}
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					String longitude = object.getString("long");
					loc.longitude = longitude;
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					String latitude = object.getString("lat");
					loc.latitude = latitude;
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					String range = object.getString("range");
					loc.accuracy = range;
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					String battery = object.getString("battery");
					loc.battery = battery;
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					String charging = object.getString("charging");
					loc.isCharging = charging;
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					String count = object.getString("CNT");
					loc.count = count;
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				try {
					String speed = object.getString("speed");
					loc.speed = speed;
				} catch (Exception e) {
					LogWriter.logException(e);
				}

				// Entries without a uuid are dropped after parsing. An entry with a uuid replaces
				// any earlier entry for that uuid.
				if (!TextUtils.isEmpty(uuid))
					locationsByUuid.put(uuid, loc);
			}
		} catch (Exception e) {
			// A non-object array element stops parsing, and entries already stored stay.
			LogWriter.logException(e);
		}
	}
}
