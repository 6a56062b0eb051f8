/*
 * Builds the JSON body that adds a place to a family, with the auth id and family id beside the
 * place.
 */
package net.zaldavik.android.protocol;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONObject;

public class AddPlaceRequest {

	public String authId = "";
	public String familyId = "";
	public Place place = new Place();

	final synchronized public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("authid", authId);
			json.put("familyid", familyId);
			// The place is nested as whatever Place.toJson() returns.
			json.put("place", place.toJson());
		} catch (Exception e) {
			LogWriter.logException(e);
		}
		return json.toString();
	}

}
