/*
 * Converts a check-in's coordinates, accuracy and address, all held as strings, to and from JSON.
 */
package net.zaldavik.android.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckinRequest {

	public String latitude = "";
	public String longitude = "";
	public String accuracy = "";
	public String address = "";

	/**
	 * A null field, such as an address left null when geocoding gave nothing, is dropped by
	 * JSONObject.put, so that key is absent from the output.
	 */
	final public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("latitude", this.latitude);
			json.put("longitude", this.longitude);
			json.put("accuracy", this.accuracy);
			json.put("address", this.address);
		} catch(JSONException localJSONException) {
		}
		return json.toString();
	}
	
	/**
	 * Invalid JSON returns an empty request rather than null; each missing key keeps its
	 * empty-string default.
	 */
	static public CheckinRequest fromJson(String data) {
		try {
			CheckinRequest request = new CheckinRequest();
			JSONObject json = new JSONObject(data);
			try {
				request.latitude = json.getString("latitude");
			} catch (Exception e) {
			}
			try {
				request.longitude = json.getString("longitude");
			} catch (Exception e) {
			}
			try {
				request.accuracy = json.getString("accuracy");
			} catch (Exception e) {
			}
			try {
				request.address = json.getString("address");
			} catch (Exception e) {
			}
			return request;
		} catch (Exception e) {
			return new CheckinRequest();
		}
	}

}
