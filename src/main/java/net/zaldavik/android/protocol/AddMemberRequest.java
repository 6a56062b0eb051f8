/*
 * Serializes the fields of one Member into the JSON body for adding a member, mapping each field
 * to a lowercase server key.
 */
package net.zaldavik.android.protocol;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONObject;

public class AddMemberRequest {

	final public Member member = new Member();

	/**
	 * A failing put is logged and the JSON built so far is still returned; fcmToken goes out under
	 * the key c2dm.
	 */
	final synchronized public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("clientversion", member.clientVersion);
			json.put("model", member.model);
			json.put("starttime", member.startTime);
			json.put("status", member.status);
			json.put("image", member.image);
			json.put("osversion", member.osVersion);
			json.put("authid", member.authId);
			json.put("emailid", member.emailId);
			json.put("familyid", member.familyId);
			json.put("rooted_type", member.rootedType);
			json.put("c2dm", member.fcmToken);
			json.put("timezone", member.timeZone);
			json.put("name", member.name);
			json.put("uuid", member.uuid);
			json.put("osfamily", member.osFamily);
			json.put("phone", member.phone);
		} catch (Exception e) {
			LogWriter.logException(e);
		}
		return json.toString();
	}

}
