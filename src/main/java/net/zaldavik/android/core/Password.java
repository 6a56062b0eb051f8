package net.zaldavik.android.core;

import android.util.Log;

import java.net.HttpURLConnection;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.BaseRequest;
import net.zaldavik.android.protocol.ChangePasswordRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * Family password requests. Type 1 changes the active family's password from Config "password"
 * (the current one, as typed) to "newpassword"; type 2 asks for a reset of the password of the
 * family registered under "resetemailid". Both send the family e-mail as the request's id.
 */
public class Password {

	private final int type;

	public Password(int type) {
		this.type = type;
	}

	/**
	 * Returns the status code: 200 = done, the HTTP status when it is not 200, -1 on an
	 * exception. After a change the new password becomes the stored one.
	 */
	public final int sendPasswordRequest() {
		int result = -1;
		try {
			ChangePasswordRequest request = new ChangePasswordRequest();
			String url;
			if (type == 1) {
				request.oldPassword = Config.getString("password");
				request.newPassword = Config.getString("newpassword");
				request.userId = Config.getString("emailid");
				url = "https://api.service.example/family/api/authorize/changepassword";
			} else {
				request.userId = Config.getString("resetemailid");
				url = "https://api.service.example/family/api/authorize/forgotpassword";
			}
			if (LogWriter.isLoggable(Log.INFO)) {
				// The body holds the passwords, so only the url is logged.
				LogWriter.logDebug("Password url : " + url);
			}

			HttpClient httpClient = Helper.createHttpClient();
			HttpResponse response = httpClient.execute(Helper.createJsonPost(url, request.toJson()));
			String responseData = Helper.readResponseBody(response);
			if (LogWriter.isLoggable(Log.INFO))
				LogWriter.logDebug("Password response : " + responseData);

			result = response.getStatusLine().getStatusCode();
			if (result == HttpURLConnection.HTTP_OK) {
				BaseRequest br = BaseRequest.fromJson(responseData);
				result = br.getStatus();
				if (result == HttpURLConnection.HTTP_OK) {
					if (type == 1)
						Config.setString("password", request.newPassword);
				} else if (LogWriter.isLoggable(Log.ERROR)) {
					LogWriter.logDebug("Error : " + result + ", reason : " + br.getReason());
				}
			}
		} catch (Exception e) {
			if (LogWriter.isLoggable(Log.ERROR))
				LogWriter.logException(e);
			result = -1;
		}
		return result;
	}
}
