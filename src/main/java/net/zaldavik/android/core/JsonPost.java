package net.zaldavik.android.core;

import android.util.Log;

import java.net.HttpURLConnection;

import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.BaseRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * One JSON POST of the account requests (Authorize, InvitationCode, AutoFamilyDetails,
 * EmailVerification, Password, AddFamilyMember, DeleteFamilyMember), sent through
 * Helper.createHttpClient and Helper.createJsonPost, so URLUtils.serverUrl applies.
 */
final class JsonPost {

	private final String tag;

	/**
	 * The answer's body as Helper.readResponseBody reads it, once post has run.
	 */
	String responseData;

	JsonPost(String tag) {
		this.tag = tag;
	}

	/**
	 * Logs the url and, unless null, the detail line; posts the content; logs the answer and
	 * returns its HTTP status.
	 */
	int post(String url, String content, String detail) throws Exception {
		if (LogWriter.isLoggable(Log.INFO)) {
			LogWriter.logDebug(tag + " url : " + url);
			if (detail != null)
				LogWriter.logDebug(tag + " " + detail);
		}

		HttpClient httpClient = Helper.createHttpClient();
		HttpResponse response = httpClient.execute(Helper.createJsonPost(url, content));
		responseData = Helper.readResponseBody(response);
		if (LogWriter.isLoggable(Log.INFO))
			LogWriter.logDebug(tag + " response : " + responseData);

		return response.getStatusLine().getStatusCode();
	}

	/**
	 * The status the answer's body holds; logged when it is not 200.
	 */
	int bodyStatus() {
		BaseRequest br = BaseRequest.fromJson(responseData);
		int result = br.getStatus();
		if (result != HttpURLConnection.HTTP_OK && LogWriter.isLoggable(Log.ERROR))
			LogWriter.logDebug("Error : " + result + ", reason : " + br.getReason());
		return result;
	}

	/**
	 * As post, then the HTTP status when it is not 200, else the body's status.
	 */
	int send(String url, String content, String detail) throws Exception {
		int result = post(url, content, detail);
		if (result == HttpURLConnection.HTTP_OK)
			result = bodyStatus();
		return result;
	}

	/**
	 * The result of a request that threw: -1, the exception logged.
	 */
	static int failed(Exception e) {
		if (LogWriter.isLoggable(Log.ERROR))
			LogWriter.logException(e);
		return -1;
	}
}
