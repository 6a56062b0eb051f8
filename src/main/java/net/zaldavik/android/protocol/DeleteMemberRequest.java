/*
 * Builds the JSON body for removing members from a family, sending the member list as an array
 * under the key uuid.
 */
package net.zaldavik.android.protocol;

import android.util.Log;

import java.util.ArrayList;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteMemberRequest {

	public String familyId = "";
	public String authId = "";
	public ArrayList members;

	/**
	 * Copies each list element into a JSON array in order; a null list gives an empty array.
	 */
	public final JSONArray membersToJsonArray() {
		JSONArray array = new JSONArray();
		if (members != null) {
			for (int i = 0; i < members.size(); i++) {
				array.put(members.get(i));
			}
		}
		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "Members : " + array.toString());
		}
		return array;
	}

	final synchronized public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("familyid", familyId);
			json.put("authid", authId);
			json.put("uuid", membersToJsonArray());
		} catch (Exception e) {
			LogWriter.logException(e);
		}
		return json.toString();
	}

	public DeleteMemberRequest() {
		// Starts with an empty list so toJson works before any member is added.
		members = new ArrayList();
	}
}
