/*
 * Serializes the auth id, member uuid and family id into one JSON object string. All three fields
 * default to empty strings.
 */
package net.zaldavik.android.protocol;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONObject;

public class GetMemberSettingRequest {
	
	public String authId = "";
	public String uuid = "";
	public String familyId = "";
	
	
	public final synchronized String toJson(){
		JSONObject notificationObj = new JSONObject();

		try {
			notificationObj.put("authid", authId);
			notificationObj.put("uuid", uuid);
			notificationObj.put("familyid", familyId);

		} catch (Exception e) {
			LogWriter.logException(e);
		}

		return notificationObj.toString();
	}

}
