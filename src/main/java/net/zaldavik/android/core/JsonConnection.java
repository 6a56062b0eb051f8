package net.zaldavik.android.core;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.URLUtils;

/**
 * One JSON POST of the data requests (GetPlaces, GetQuickLocation, AddPlace, MemberSetting,
 * CustoSetting) over HttpURLConnection, as GetFamilyMembers.requestMembers sends it: a log-in
 * first when the client is not authenticated, the answer mapped by Helper.buildErrorResponse.
 */
final class JsonConnection {

	private final String tag;

	/**
	 * The result so far: -1, the log-in's result once authorized has logged in, then the
	 * answer's mapped status, -1 again after failed.
	 */
	int errorCode = -1;

	/**
	 * The answer's body; null when none came back.
	 */
	String rsp;

	JsonConnection(String tag) {
		this.tag = tag;
	}

	/**
	 * Logs in with the stored credentials when the client is not authenticated. False when that
	 * log-in fails: errorCode then holds its result, which the caller returns without sending.
	 */
	boolean authorized() {
		if (!Authorize.isAuthenticated()) {
			Authorize auth = new Authorize();
			errorCode = auth.requestAuthorization(false);
			if (errorCode != 200) {
				if (LogWriter.isLoggable(Log.ERROR)) {
					LogWriter.log(Log.ERROR, "this cilent is not authenitcated...can not send Request");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Posts the content to url (through URLUtils.serverUrl) and logs the answer. True when a body
	 * came back: errorCode is then its mapped status; otherwise errorCode becomes -1.
	 */
	boolean post(String url, String content) throws IOException {
		HttpURLConnection huConn = (HttpURLConnection) new URL(URLUtils.serverUrl(url)).openConnection();
		huConn.setRequestMethod("POST");
		huConn.setDoOutput(true);
		huConn.setUseCaches(false);
		huConn.setRequestProperty("Content-Type", "application/json");
		huConn.setRequestProperty("Accept", "application/json");

		rsp = net.zaldavik.android.msg.Helper.sendHttpRequest(huConn, content);
		if (LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.DEBUG, tag + " response : " + rsp);
		}
		if (rsp != null) {
			errorCode = (int) Helper.buildErrorResponse(huConn.getResponseCode(), rsp).responseCode;
			return true;
		}
		if (LogWriter.isLoggable(Log.ERROR)) {
			LogWriter.log(Log.DEBUG, "null http response");
		}
		errorCode = -1;
		return false;
	}

	/**
	 * As post, then true on 200. Any other status is logged and, when handleError is set, handed
	 * to Helper.handleErrorCode first.
	 */
	boolean ok(String url, String content, boolean handleError) throws IOException {
		if (!post(url, content)) {
			return false;
		}
		if (LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.DEBUG, "httpUrlResponseCode : " + errorCode);
		}
		if (errorCode == 200) {
			return true;
		}
		if (handleError) {
			Helper.handleErrorCode(errorCode, "");
		}
		if (LogWriter.isLoggable(Log.ERROR)) {
			LogWriter.log(Log.DEBUG, "Error : " + errorCode);
		}
		return false;
	}

	/**
	 * A request that threw: the exception is logged and errorCode becomes -1.
	 */
	void failed(Exception e) {
		if (LogWriter.isLoggable(Log.ERROR)) {
			LogWriter.logException(e);
		}
		LogWriter.stackTraceToString(e);
		errorCode = -1;
	}
}
