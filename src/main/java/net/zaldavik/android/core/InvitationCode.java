package net.zaldavik.android.core;

import android.util.Log;

import java.net.HttpURLConnection;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.BaseRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.json.JSONObject;

/**
 * Sends a six-character family invitation code for this device. A 200 means the server has put
 * the device in that family, and the callers then log in with Authorize type 3. Other codes the
 * callers act on: 409 (invalid code or device already linked), 486 (expired code or member limit)
 * and 500.
 */
public class InvitationCode {

	private final String invitationCode;

	public InvitationCode(String invitationCode) {
		this.invitationCode = invitationCode;
	}

	/**
	 * Returns the status code: 200 = joined, the HTTP status when it is not 200, -1 on an
	 * exception. Nothing is stored locally.
	 */
	public final int submitInvitationCode() {
		int result = -1;
		try {
			JSONObject json = new JSONObject();
			json.put("icode", invitationCode);
			json.put("deviceid", Helper.getImei(FamilyContant.appContext));
			String content = json.toString();

			String url = "https://api.service.example/family/api/authorize/invitationcode";
			if (LogWriter.isLoggable(Log.INFO)) {
				LogWriter.logDebug("InvitationCode url : " + url);
				LogWriter.logDebug("InvitationCode content : " + content);
			}

			HttpClient httpClient = Helper.createHttpClient();
			HttpResponse response = httpClient.execute(Helper.createJsonPost(url, content));
			String responseData = Helper.readResponseBody(response);
			if (LogWriter.isLoggable(Log.INFO))
				LogWriter.logDebug("InvitationCode response : " + responseData);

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
