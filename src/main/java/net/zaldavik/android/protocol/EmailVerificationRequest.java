/*
 * Builds the JSON body for checking an email address, paired with the device id, and logs any put
 * failure.
 */
package net.zaldavik.android.protocol;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONObject;

public class EmailVerificationRequest {

	public String emailId = "";
	public String deviceId = "";
	
	final synchronized public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("emailid", emailId);
			json.put("deviceid", deviceId);
		} catch (Exception e) {
			LogWriter.logException(e);
		}
		return json.toString();
	}
}
