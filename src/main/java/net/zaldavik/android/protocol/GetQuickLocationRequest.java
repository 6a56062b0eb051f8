/*
 * Serializes the auth id and a caller-supplied JSON array of member uuids into one JSON object
 * string.
 */
package net.zaldavik.android.protocol;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetQuickLocationRequest {

	public String authId = "";

	public JSONArray memberUuids;

	public final synchronized String toJson() {
		JSONObject notificationObj = new JSONObject();

		try {
			notificationObj.put("authid", authId);

			notificationObj.put("memberuuids", memberUuids);
		} catch (Exception e) {
			LogWriter.logException(e);
		}

		return notificationObj.toString();
	}

}
