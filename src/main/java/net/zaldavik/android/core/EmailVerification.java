package net.zaldavik.android.core;

import android.util.Log;

import java.net.HttpURLConnection;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.EmailVerificationRequest;
import net.zaldavik.android.protocol.EmailVerificationResponse;

/**
 * Asks the server whether a family is registered under an e-mail address.
 */
public class EmailVerification {

	private final String emailId;

	public EmailVerification(String emailId) {
		this.emailId = emailId;
	}

	/**
	 * The body of the e-mail check, which the family look-up (AutoFamilyDetails) sends too: the
	 * e-mail and this device's id.
	 */
	static String body(String emailId) {
		EmailVerificationRequest request = new EmailVerificationRequest();
		request.emailId = emailId;
		request.deviceId = Helper.getImei(FamilyContant.appContext);
		return request.toJson();
	}

	/**
	 * Returns 1 when a family with this e-mail exists (the caller goes on to the password
	 * screen), 0 when none does, and -1 when the request fails or its status is not 200.
	 */
	public final int verifyEmail() {
		int result = -1;
		try {
			String content = body(emailId);

			String url = "https://api.service.example/family/api/authorize/verifyemail";
			JsonPost post = new JsonPost("EmailVerification");
			int httpResponseCode = post.post(url, content, "content : " + content);
			if (httpResponseCode == HttpURLConnection.HTTP_OK) {
				if (post.bodyStatus() == HttpURLConnection.HTTP_OK)
					result = EmailVerificationResponse.fromJson(post.responseData).isAvailable;
			} else if (LogWriter.isLoggable(Log.ERROR)) {
				LogWriter.logDebug("httpResponseCode : " + httpResponseCode);
			}
		} catch (Exception e) {
			result = JsonPost.failed(e);
		}
		return result;
	}
}
