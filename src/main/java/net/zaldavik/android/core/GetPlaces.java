package net.zaldavik.android.core;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.GetDataRequest;
import net.zaldavik.android.protocol.GetPlacesResponse;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.monitor.util.URLUtils;

/**
 * Static lookups over one shared places response, loaded lazily from the JSON stored in Config
 * ("placesResponseFP") and refreshed by sendPlacesRequest. The places counterpart of
 * GetFamilyMembers.
 */
public class GetPlaces {

	public static GetPlacesResponse placesResponse;

	/**
	 * Constructing an instance only warms the shared cache.
	 */
	public GetPlaces() {
		getPlacesResponse();
	}

	/**
	 * Parses the persisted JSON only on first use; later calls return the same instance until
	 * sendPlacesRequest reparses into it.
	 */
	public static GetPlacesResponse getPlacesResponse() {

		if(placesResponse == null) {
			placesResponse = new GetPlacesResponse();
			placesResponse.parsePlaces(Config.getString("placesResponseFP"), null);
		}

		return placesResponse;
	}

	/**
	 * Returns null for an empty familyId or a family whose places were never fetched; callers
	 * must check.
	 */
	public static ArrayList<Place> getPlaces(String familyId) {
		GetPlacesResponse placesResponse = getPlacesResponse();
		if(placesResponse != null && !TextUtils.isEmpty(familyId))
			return placesResponse.getPlacesOfFamily(familyId);

		return null;
	}

	/**
	 * Looks the place up by its id (the address field) within the family; null when none
	 * matches.
	 */
	public static Place findPlace(String placeId, String familyId) {
		final ArrayList<Place> places = getPlaces(familyId);
		if(places != null) {
			for(int i = 0; i < places.size(); i++) {
				Place place = places.get(i);
				if(TextUtils.equals(place.address, placeId))
					return place;
			}
		}
		return null;
	}

	/**
	 * Fetches the places of the given families; on 200 they replace those families' places in
	 * the shared cache, the whole cache is persisted and the geofences are registered again from
	 * it. Synchronized so parallel refreshes cannot interleave parsing and persisting. Returns the
	 * auth result on auth failure, the mapped HTTP code otherwise, and -1 on exceptions.
	 */
	public synchronized static int sendPlacesRequest(final ArrayList familyIdArray) {

		JsonConnection call = new JsonConnection("GetPlaces");

		// Any non-200 authorization result is returned as is, and nothing is sent.
		if(!call.authorized())
			return call.errorCode;
		try{

			final GetDataRequest request1 = new GetDataRequest();

			request1.authId = Config.getString("authid");
			request1.familyIds = familyIdArray;

			String request = request1.toJson();

			String url = "https://api.service.example/family/api/place/getplaces";
			if (LogWriter.isLoggable(Log.INFO)){LogWriter.log(Log.DEBUG,"GetPlaces url : "+URLUtils.serverUrl(url));
			 LogWriter.log(Log.DEBUG,"GetPlaces content : "+request);
			}
			if (call.ok(url, request, true)) {

				// Parse into the shared cache, then persist the whole cache so the next start
				// reloads the same state.
				getPlacesResponse().parsePlaces(call.rsp, familyIdArray);

				final String response = placesResponse.toJson();

				if (LogWriter.isLoggable(Log.INFO))LogWriter.log(Log.DEBUG, "GetPlaces whole Response : " + response);
				Config.setString("placesResponseFP", response);

				// Removing the geofences adds them back from the places just stored.
				Helper.unregisterGeofence();
			}
		}catch(Exception e){
			call.failed(e);
		}

		return call.errorCode;
	}
}
