package net.zaldavik.android.core;

import android.text.TextUtils;
import android.util.Log;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.AddPlaceRequest;
import net.zaldavik.android.protocol.Place;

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

		JsonConnection call = new JsonConnection("AddPlace");

		// Any non-200 authorization result is returned as is, and nothing is sent.
		if (!call.authorized()) {
			return call.errorCode;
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

				if (call.ok(url, content, false)) {
					// Only an answer that carries an id changes the place.
					String id = new JSONObject(call.rsp).optString("id");
					if (!TextUtils.isEmpty(id)) {
						place.address = id;
					}
				}
			} catch (Exception e) {
				call.failed(e);
			}
		}
		return call.errorCode;
	}
}
