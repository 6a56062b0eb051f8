/*
 * Builds the JSON body for an authorization call from email, password, device id, family name and
 * the isFirst flag.
 */
package net.zaldavik.android.protocol;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONObject;

public class AuthorizeRequest {

	public String emailId = "";
	public String password = "";
	public String deviceId = "";
	public String familyName = "";
	/**
	 * Sent as a string rather than a boolean, and stays empty unless the caller sets it.
	 */
	public String isFirst = "";

	final synchronized public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("emailid", emailId);
			json.put("password", password);
			json.put("deviceid", deviceId);
			json.put("familyname", familyName);
			json.put("isfirst", isFirst);
		} catch (Exception e) {
			LogWriter.logException(e);
		}
		return json.toString();
	}

}
