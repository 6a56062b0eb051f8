package net.zaldavik.android.protocol;

import java.util.ArrayList;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One place (geofence) of a family. address holds the place id (key "id", numeric), range the
 * radius in metres and direction an integer string; members lists the uuids the place applies to.
 */
public class Place {

	public String address;
	public String familyId;
	public String name;
	public String latitude;
	public String longitude;
	public String range;
	public String direction;
	public ArrayList<String> members;

	public final String getName() {
		return name;
	}

	public final String getLatitude() {
		return latitude;
	}

	public final String getLongitude() {
		return longitude;
	}

	public final String getRange() {
		return range;
	}

	/**
	 * Same keys as GetPlacesResponse reads and writes, so a place sent here comes back unchanged
	 * from the places list. A null field leaves its key out.
	 */
	public final synchronized JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", address);
			json.put("familyid", familyId);
			json.put("long", longitude);
			json.put("lat", latitude);
			json.put("range", range);
			json.put("direction", direction);
			json.put("name", name);
			json.put("members", new JSONArray(members));
		} catch (Exception e) {
			LogWriter.logException(e);
		}
		return json;
	}
}
