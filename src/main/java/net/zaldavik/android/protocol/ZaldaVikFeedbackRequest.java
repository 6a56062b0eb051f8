package net.zaldavik.android.protocol;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONObject;

public class ZaldaVikFeedbackRequest {

	public String authId = "";
	public String content = "";

	final synchronized public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("authid", authId);
			json.put("content", content);
		} catch (Exception e) {
			LogWriter.logException(e);
		}
		return json.toString();
	}

}
