package net.zaldavik.android.core;

import android.util.Log;

import java.util.ArrayList;

import net.zaldavik.android.monitor.util.Config;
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

		JsonConnection call = new JsonConnection("GetQuickLocation");

		// Any non-200 authorization result is returned as is, and nothing is sent.
		if(!call.authorized())
			return call.errorCode;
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

			String request = request1.toJson();

			String url = "https://api.locator.example/api/location/quick";
			if (LogWriter.isLoggable(Log.INFO)){LogWriter.log(Log.DEBUG,"GetQuickLocation url : "+URLUtils.serverUrl(url));
			 LogWriter.log(Log.DEBUG,"GetQuickLocation content : "+request);
			}
			if (call.ok(url, request, true)) {
				quickLocationResponse.parseQuickLocations(call.rsp);
				if (LogWriter.isLoggable(Log.INFO))LogWriter.log(Log.DEBUG, "GetQuickLocation locations : " + quickLocationResponse.locationsByUuid.size());
			}
		}catch(Exception e){
			call.failed(e);
		}

		return call.errorCode;
	}
}
