package net.zaldavik.android.core;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.GetQuickLocationRequest;
import net.zaldavik.android.protocol.GetQuickLocationResponse;
import net.zaldavik.android.protocol.Location;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.monitor.util.URLUtils;

import org.json.JSONArray;

/**
 * The latest location of every member, kept in memory only. sendQuickLocationRequest asks the
 * server for it; updateQuickLocation puts this device's own fresh fix in without a request.
 */
public class GetQuickLocation {

	public static final GetQuickLocationResponse quickLocationResponse = new GetQuickLocationResponse();

	/**
	 * Returns null when no location is known for the member.
	 */
	public static Location getQuickLocation(String memberId) {
		synchronized (quickLocationResponse) {
			return quickLocationResponse.locationsByUuid.get(memberId);
		}
	}

	/**
	 * Replaces the member's entry with the given location, keyed by its memberId.
	 */
	public static void updateQuickLocation(Location location) {
		synchronized (quickLocationResponse) {
			quickLocationResponse.locationsByUuid.put(location.memberId, location);
		}
	}

	/**
	 * Asks for the latest location of every member of every stored family. On 200 the answer
	 * replaces all known quick locations. Returns the auth result on auth failure, the mapped
	 * HTTP code otherwise, and -1 on exceptions.
	 */
	public synchronized static int sendQuickLocationRequest() {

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
			// Each uuid once, even when the member is in several families.
			JSONArray memberUuids = new JSONArray();
			ArrayList<String> added = new ArrayList<String>();
			for(ArrayList<Member> members : GetFamilyMembers.getMemberResponse().membersByFamily.values()) {
				for(int i = 0; i < members.size(); i++) {
					String uuid = members.get(i).uuid;
					if(!added.contains(uuid)) {
						added.add(uuid);
						memberUuids.put(uuid);
					}
				}
			}

			final GetQuickLocationRequest request1 = new GetQuickLocationRequest();

			request1.authId = Config.getString("authid");
			request1.memberUuids = memberUuids;

			request = request1.toJson();

			URL url = new URL(URLUtils.serverUrl("https://api.locator.example/api/location/quick"));
			if (LogWriter.isLoggable(Log.INFO)){LogWriter.log(Log.DEBUG,"GetQuickLocation url : "+url);
			 LogWriter.log(Log.DEBUG,"GetQuickLocation content : "+request);
			}
			huConn = (HttpURLConnection) url.openConnection();
			huConn.setRequestMethod("POST");
			huConn.setDoOutput(true);
			huConn.setUseCaches(false);
			huConn.setRequestProperty("Content-Type","application/json");
			huConn.setRequestProperty("Accept", "application/json");

			rsp = net.zaldavik.android.msg.Helper.sendHttpRequest(huConn, request);
			if (LogWriter.isLoggable(Log.INFO))LogWriter.log(Log.DEBUG,"GetQuickLocation response : "+rsp);
			if (rsp != null) {
				errorCode = (int) net.zaldavik.android.monitor.util.Helper.buildErrorResponse(huConn.getResponseCode(), rsp).responseCode;
				if (LogWriter.isLoggable(Log.INFO))LogWriter.log(Log.DEBUG, "httpUrlResponseCode : " + errorCode);
				if (errorCode == 200) {
					quickLocationResponse.parseQuickLocations(rsp);
					if (LogWriter.isLoggable(Log.INFO))LogWriter.log(Log.DEBUG, "GetQuickLocation locations : " + quickLocationResponse.locationsByUuid.size());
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
