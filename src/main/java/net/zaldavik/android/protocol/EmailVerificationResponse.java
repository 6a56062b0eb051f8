/*
 * Reads the isavailable flag from an email-check reply.
 */
package net.zaldavik.android.protocol;

import org.json.JSONObject;

public class EmailVerificationResponse {

	public int isAvailable = 0;

	private EmailVerificationResponse() {
	}

	public EmailVerificationResponse(int code) {
	}

	/**
	 * isAvailable stays 0 when the key is missing or the text is not JSON, so a reply of 0 cannot
	 * be told apart from an unreadable one.
	 */
	static public EmailVerificationResponse fromJson(String data) {
		try {
			EmailVerificationResponse response = new EmailVerificationResponse();
			JSONObject json = new JSONObject(data);
			try {
				json.getInt("isverify");
			} catch (Exception e) {
			}
			try {
				response.isAvailable = json.getInt("isavailable");
			} catch (Exception e) {
			}
			return response;
		} catch (Exception e) {
			return new EmailVerificationResponse(0);
		}
	}
}
