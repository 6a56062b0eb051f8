package net.zaldavik.android.core;

import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.AddPlaceRequest;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.monitor.util.URLUtils;

import org.json.JSONObject;

/**
 * Adds (type 1), updates (type 2) or deletes (type 3) one place of a family on the server. The
 * request body is the same for all three; the type picks the path. The callers fetch the places
 * again after a 200.
 */
public class AddPlace {

	public Place place;
	public int type;

	public AddPlace(Place place, int type) {
		this.place = place;
		this.type = type;
	}

	/**
	 * After a 200 the place takes the id the server answers with ("id"), so a new place knows
	 * its id. Returns the auth result on auth failure, the mapped HTTP code otherwise, and -1 on
	 * exceptions or when no response content comes back.
	 */
	public final int sendPlaceRequest(String familyId) {

		int errorCode = -1;

		// Any non-200 authorization result is returned as is, and nothing is sent.
		if (!Authorize.isAuthenticated()) {
			Authorize auth = new Authorize();
			errorCode = auth.requestAuthorization(false);
			if (errorCode != 200) {
				if (LogWriter.isLoggable(Log.ERROR)) {
					LogWriter.log(Log.ERROR, "this cilent is not authenitcated...can not send Request");
				}
				return errorCode;
			}
		}

		// One place request at a time, whatever the instance.
		synchronized (AddPlace.class) {
			try {
				String url;
				if (type == 1) {
					url = "https://api.service.example/family/api/place/add";
				} else if (type == 2) {
					url = "https://api.service.example/family/api/place/update";
				} else {
					url = "https://api.service.example/family/api/place/delete";
				}

				AddPlaceRequest request = new AddPlaceRequest();
				request.authId = Config.getString("authid");
				request.familyId = familyId;
				request.place = place;
				String content = request.toJson();

				if (LogWriter.isLoggable(Log.INFO)) {
					LogWriter.log(Log.DEBUG, "AddPlace url : " + url);
					LogWriter.log(Log.DEBUG, "AddPlace place : " + place.toJson());
				}

				HttpURLConnection huConn = (HttpURLConnection) new URL(URLUtils.serverUrl(url)).openConnection();
				huConn.setRequestMethod("POST");
				huConn.setDoOutput(true);
				huConn.setUseCaches(false);
				huConn.setRequestProperty("Content-Type", "application/json");
				huConn.setRequestProperty("Accept", "application/json");

				String rsp = net.zaldavik.android.msg.Helper.sendHttpRequest(huConn, content);
				if (LogWriter.isLoggable(Log.INFO)) {
					LogWriter.log(Log.DEBUG, "AddPlace response : " + rsp);
				}
				if (rsp != null) {
					errorCode = (int) net.zaldavik.android.monitor.util.Helper.buildErrorResponse(huConn.getResponseCode(), rsp).responseCode;
					if (LogWriter.isLoggable(Log.INFO)) {
						LogWriter.log(Log.DEBUG, "httpUrlResponseCode : " + errorCode);
					}
					if (errorCode == 200) {
						// Only an answer that carries an id changes the place.
						String id = new JSONObject(rsp).optString("id");
						if (!TextUtils.isEmpty(id)) {
							place.address = id;
						}
					} else if (LogWriter.isLoggable(Log.ERROR)) {
						LogWriter.log(Log.DEBUG, "Error : " + errorCode);
					}
				} else if (LogWriter.isLoggable(Log.ERROR)) {
					LogWriter.log(Log.DEBUG, "null http response");
				}
			} catch (Exception e) {
				if (LogWriter.isLoggable(Log.ERROR)) {
					LogWriter.logException(e);
				}
				LogWriter.stackTraceToString(e);
				errorCode = -1;
			}
		}
		return errorCode;
	}
}
