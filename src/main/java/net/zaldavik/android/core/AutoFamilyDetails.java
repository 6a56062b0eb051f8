package net.zaldavik.android.core;

import android.util.Log;

import java.net.HttpURLConnection;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.BaseRequest;
import net.zaldavik.android.protocol.EmailVerificationRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * Looks up the family that already lists a member under this member e-mail (typed or taken from
 * the account picker). A 200 means the server has put this device in that family; the callers
 * then log in (Authorize type 3) or fetch the members.
 */
public class AutoFamilyDetails {

	private final String memberEmailId;

	public AutoFamilyDetails(String memberEmailId) {
		this.memberEmailId = memberEmailId;
	}

	/**
	 * Returns the status code: 200 = family found, the HTTP status when it is not 200, -1 on an
	 * exception. Nothing is stored locally.
	 */
	public final int fetchFamilyDetails() {
		int result = -1;
		try {
			// same body as the e-mail check: the e-mail and this device's id
			EmailVerificationRequest request = new EmailVerificationRequest();
			request.emailId = memberEmailId;
			request.deviceId = Helper.getImei(FamilyContant.appContext);
			String content = request.toJson();

			String url = "https://api.service.example/family/api/authorize/autofamily";
			if (LogWriter.isLoggable(Log.INFO)) {
				LogWriter.logDebug("AutoFamilyDetails url : " + url);
				LogWriter.logDebug("AutoFamilyDetails content : " + content);
			}

			HttpClient httpClient = Helper.createHttpClient();
			HttpResponse response = httpClient.execute(Helper.createJsonPost(url, content));
			String responseData = Helper.readResponseBody(response);
			if (LogWriter.isLoggable(Log.INFO))
				LogWriter.logDebug("AutoFamilyDetails response : " + responseData);

			result = response.getStatusLine().getStatusCode();
			if (result == HttpURLConnection.HTTP_OK) {
				BaseRequest br = BaseRequest.fromJson(responseData);
				result = br.getStatus();
				if (result != HttpURLConnection.HTTP_OK && LogWriter.isLoggable(Log.ERROR))
					LogWriter.logDebug("Error : " + result + ", reason : " + br.getReason());
			}
		} catch (Exception e) {
			if (LogWriter.isLoggable(Log.ERROR))
				LogWriter.logException(e);
			result = -1;
		}
		return result;
	}
}
