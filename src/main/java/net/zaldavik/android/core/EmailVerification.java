package net.zaldavik.android.core;

import android.util.Log;

import java.net.HttpURLConnection;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.BaseRequest;
import net.zaldavik.android.protocol.EmailVerificationRequest;
import net.zaldavik.android.protocol.EmailVerificationResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * Asks the server whether a family is registered under an e-mail address.
 */
public class EmailVerification {

	private final String emailId;

	public EmailVerification(String emailId) {
		this.emailId = emailId;
	}

	/**
	 * Returns 1 when a family with this e-mail exists (the caller goes on to the password
	 * screen), 0 when none does, and -1 when the request fails or its status is not 200.
	 */
	public final int verifyEmail() {
		int result = -1;
		try {
			EmailVerificationRequest request = new EmailVerificationRequest();
			request.emailId = emailId;
			request.deviceId = Helper.getImei(FamilyContant.appContext);
			String content = request.toJson();

			String url = "https://api.service.example/family/api/authorize/verifyemail";
			if (LogWriter.isLoggable(Log.INFO)) {
				LogWriter.logDebug("EmailVerification url : " + url);
				LogWriter.logDebug("EmailVerification content : " + content);
			}

			HttpClient httpClient = Helper.createHttpClient();
			HttpResponse response = httpClient.execute(Helper.createJsonPost(url, content));
			String responseData = Helper.readResponseBody(response);
			if (LogWriter.isLoggable(Log.INFO))
				LogWriter.logDebug("EmailVerification response : " + responseData);

			int httpResponseCode = response.getStatusLine().getStatusCode();
			if (httpResponseCode == HttpURLConnection.HTTP_OK) {
				BaseRequest br = BaseRequest.fromJson(responseData);
				if (br.getStatus() == HttpURLConnection.HTTP_OK) {
					result = EmailVerificationResponse.fromJson(responseData).isAvailable;
				} else if (LogWriter.isLoggable(Log.ERROR)) {
					LogWriter.logDebug("Error : " + br.getStatus() + ", reason : " + br.getReason());
				}
			} else if (LogWriter.isLoggable(Log.ERROR)) {
				LogWriter.logDebug("httpResponseCode : " + httpResponseCode);
			}
		} catch (Exception e) {
			if (LogWriter.isLoggable(Log.ERROR))
				LogWriter.logException(e);
			result = -1;
		}
		return result;
	}
}
