/*
 * Builds the JSON body for a password change from the old and new passwords.
 */
package net.zaldavik.android.protocol;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONObject;

public class ChangePasswordRequest {

	public String oldPassword = "";
	public String newPassword = "";
	public String userId= "";
	
	final synchronized public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("oldpassword", oldPassword);
			json.put("newpassword", newPassword);
			// The user id is sent under the plain key id.
			json.put("id", userId);
		} catch (Exception e) {
			LogWriter.logException(e);
		}
		return json.toString();
	}
}
