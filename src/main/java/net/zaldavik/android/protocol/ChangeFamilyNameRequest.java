/*
 * Builds the JSON body that renames a family, naming it by family id and sending the auth id with
 * it.
 */
package net.zaldavik.android.protocol;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONObject;

public class ChangeFamilyNameRequest {

	public String authId = "";
	public String familyName = "";
	public String familyId = "";

	/**
	 * A failing put is logged and the partial JSON is returned.
	 */
	final synchronized public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("authid", authId);
			json.put("familyname", familyName);
			json.put("familyid", familyId);
		} catch (Exception e) {
			LogWriter.logException(e);
		}
		return json.toString();
	}

}
