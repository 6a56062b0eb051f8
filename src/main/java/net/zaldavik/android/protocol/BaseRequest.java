/*
 * Reads the generic status and reason from a server reply.
 */
package net.zaldavik.android.protocol;

import org.json.JSONObject;

public class BaseRequest {

	/**
	 * Stays -1 when the reply has no integer status or cannot be parsed at all.
	 */
	public int status = -1;
	public String reason = "";

	private BaseRequest() {
	}

	// Result used when the response cannot be parsed
	public BaseRequest(int errorCode) {
		reason = "Uknown Error";
	}

	/**
	 * Invalid JSON yields a result with status -1 and the fixed unknown-error reason; valid JSON
	 * missing a key keeps that field's default.
	 */
	static public BaseRequest fromJson(String data) {
		try {
			BaseRequest request = new BaseRequest();
			JSONObject json = new JSONObject(data);
			try {
				request.status = json.getInt("status");
			} catch (Exception e) {
			}
			try {
				request.reason = json.getString("reason");
			} catch (Exception e) {
			}
			return request;
		} catch (Exception e) {
			return new BaseRequest(0);
		}
	}

	final public String getReason() {
		return reason;
	}

	final public int getStatus() {
		return status;
	}

}
