package net.zaldavik.android.core;

import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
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

		HttpURLConnection huConn;
		String request;
		String rsp = null;
		int errorCode = -1;

		// Any non-200 authorization result is returned as is, and nothing is sent.
		if(!Authorize.isAuthenticated()){
			Authorize auth = new Authorize();
			errorCode = auth.requestAuthorization(false);
			if(errorCode != 200){

				if(LogWriter.isLoggable(Log.ERROR)){ LogWriter.log(Log.ERROR, "this cilent is not authenitcated...can not send Request");}
				return errorCode;
			}
		}
		try{

			final GetDataRequest request1 = new GetDataRequest();

			request1.authId = Config.getString("authid");
			request1.familyIds = familyIdArray;

			request = request1.toJson();

			URL url = new URL(URLUtils.serverUrl("https://api.service.example/family/api/place/getplaces"));
			if (LogWriter.isLoggable(Log.INFO)){LogWriter.log(Log.DEBUG,"GetPlaces url : "+url);
			 LogWriter.log(Log.DEBUG,"GetPlaces content : "+request);
			}
			huConn = (HttpURLConnection) url.openConnection();
			huConn.setRequestMethod("POST");
			huConn.setDoOutput(true);
			huConn.setUseCaches(false);
			huConn.setRequestProperty("Content-Type","application/json");
			huConn.setRequestProperty("Accept", "application/json");

			rsp = net.zaldavik.android.msg.Helper.sendHttpRequest(huConn, request);
			if (LogWriter.isLoggable(Log.INFO))LogWriter.log(Log.DEBUG,"GetPlaces response : "+rsp);
			if (rsp != null) {
				errorCode = (int) net.zaldavik.android.monitor.util.Helper.buildErrorResponse(huConn.getResponseCode(), rsp).responseCode;
				if (LogWriter.isLoggable(Log.INFO))LogWriter.log(Log.DEBUG, "httpUrlResponseCode : " + errorCode);
				if (errorCode == 200) {

					// Parse into the shared cache, then persist the whole cache so the next start
					// reloads the same state.
					getPlacesResponse().parsePlaces(rsp, familyIdArray);

					final String response = placesResponse.toJson();

					if (LogWriter.isLoggable(Log.INFO))LogWriter.log(Log.DEBUG, "GetPlaces whole Response : " + response);
					Config.setString("placesResponseFP", response);

					// Removing the geofences adds them back from the places just stored.
					Helper.unregisterGeofence();

				} else {
					Helper.handleErrorCode(errorCode, "");
					if (LogWriter.isLoggable(Log.ERROR))LogWriter.log(Log.DEBUG, "Error : " + errorCode);
				}
			} else if (LogWriter.isLoggable(Log.ERROR))LogWriter.log(Log.DEBUG, "null http response");
		}catch(Exception e){
			if (LogWriter.isLoggable(Log.ERROR)) LogWriter.logException(e);
			LogWriter.stackTraceToString(e);
			errorCode = -1;
		}

		return errorCode;
	}
}
