/*
 * Builds the JSON body that asks for member locations: the auth id, a count set by the caller, and
 * one entry per known member with its uuid and the last time a location was received for it.
 * Member lists come from the shared GetFamilyMembers response, grouped by the family ids that
 * DatabaseInterface.getFamilyList(1) returns. That response must be loaded first, or the members
 * array is empty.
 */
package net.zaldavik.android.protocol;

import android.util.Log;

import java.util.ArrayList;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.workers.GetLocationWorker;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLocationsRequest {
	
	public String authId = "";
	public String memberCount = "";

	/**
	 * Static, so it reads only shared state. Each member becomes {"uuid":...,
	 * "lastreceivedtime":...}.
	 */
	public static JSONArray buildMembersArray() {
		JSONArray locationsArray = new JSONArray();
		
		GetMemberResponse memberResponse = GetFamilyMembers.getMemberResponse();
		if( memberResponse != null ) {
			String tag = FamilyContant.tag;
			ArrayList<String> familyArray = DatabaseInterface.getFamilyList(1);
			
			
			for(int i=0; i<familyArray.size(); ++i){
				// getFamilyMemberList adds an empty list for a family the response has not seen,
				// so such a family adds no entries.
				ArrayList<Member> familyMembers = memberResponse.getFamilyMemberList(familyArray.get(i));
				
				for(int j=0; j<familyMembers.size(); ++j){
					JSONObject notificationObj = new JSONObject();
					try{
						String uuid = familyMembers.get(j).uuid;
						notificationObj.put("uuid", uuid);
						
						notificationObj.put("lastreceivedtime", GetLocationWorker.getLastReceivedTime(uuid));
						
						locationsArray.put(notificationObj);
					} catch(Exception e){
						LogWriter.logException(e);
					}
				}
			}
		}
		
		if( LogWriter.isLoggable(Log.DEBUG) ) {
			LogWriter.log(Log.DEBUG, "Members : " + locationsArray.toString());
		}
		
		return locationsArray;
	}

	public final void setAuthId(String authId){
		
		this.authId = authId;
	}
	
	public final void setMemberCount(String memberCount){
		this.memberCount = memberCount;
	}
	
	public final synchronized String toJson(){
		JSONObject notificationObj = new JSONObject();
		
		try {
			notificationObj.put("authid", authId);
			// count is sent as given, as a string, and is not derived from the number of members
			// built below.
			notificationObj.put("count", memberCount);
			
			notificationObj.put("members", buildMembersArray());
		} catch (Exception e) {
			LogWriter.logException(e);
		}
		
		return notificationObj.toString();
	}
}
