/*
 * Holds family members grouped by family id, filled from a JSON "members" array and written back
 * out as JSON with a status and reason. parseMembers clears either everything or only the lists of
 * the given families before adding the parsed members, so one family can be refreshed without
 * dropping the others. buildMembersArray walks the family ids of the shared GetFamilyMembers
 * response but emits members from this instance, so only families present in both appear.
 */
package net.zaldavik.android.protocol;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMemberResponse {
	
	/**
	 * The key is the member's familyid string. A member whose JSON lacks that key is stored under
	 * an empty family id.
	 */
	public final HashMap<String, ArrayList<Member>> membersByFamily = 
				new HashMap<String, ArrayList<Member>>();
	
	/**
	 * Never returns null: a missing family is added with a new empty list, and anything later
	 * added to the returned list lands in the map.
	 */
	public final ArrayList<Member> getFamilyMemberList(String familyId) {
		
		if( !membersByFamily.containsKey(familyId))
			membersByFamily.put(familyId, new ArrayList<Member>());
		
		return membersByFamily.get(familyId);
	}

	public final JSONArray buildMembersArray(){
		JSONArray array = new JSONArray();
		
		GetMemberResponse memberResponse = GetFamilyMembers.getMemberResponse();
		
		// The shared response decides which families are emitted. Because it is a HashMap key set,
		// their order is unspecified.
		Set<String> allFamilyIds = memberResponse.membersByFamily.keySet();
		
		if( allFamilyIds!=null )
		for(String familyId : allFamilyIds ) {
			if( !membersByFamily.containsKey(familyId) ) continue;
			
			ArrayList<Member> membersList = membersByFamily.get(familyId);
			
			for(int i=0; i<membersList.size(); ++i){
				JSONObject object = new JSONObject();
				Member member = membersList.get(i);
				
				// Each Member field is written under the same key that parseMembers reads it from,
				// with fcmToken going back out as "c2dm". A failing put drops that member
				// silently.
				try {
					object.put("clientversion", member.clientVersion);
					object.put("model", member.model);
					object.put("starttime", member.startTime);
					object.put("status", member.status);
					
					object.put("image", member.image);
					object.put("osversion", member.osVersion);
					object.put("authid", member.authId);
					object.put("emailid", member.emailId);
					object.put("familyid", member.familyId);
					
					object.put("rooted_type", member.rootedType);
					object.put("c2dm", member.fcmToken);
					object.put("timezone", member.timeZone);
					
					object.put("name", member.name);
					object.put("uuid", member.uuid);
					object.put("osfamily", member.osFamily);
					object.put("phone", member.phone);
					
					array.put(object);
				} catch (Exception e1) {
				}
				
			}
		}
		
		return array;
	}
	
	
		
	
	/**
	 * A null familyIds means a full reload. Otherwise only the listed families' lists are emptied,
	 * keeping their keys. For example, with families A and B stored and familyIds [A], B's members
	 * survive and the parsed A members are appended to A's emptied list.
	 */
	public final synchronized void parseMembers(String data, ArrayList<String> familyIds) {
		if( familyIds==null )
			membersByFamily.clear();
		else {
			for(int i=0; i<familyIds.size(); ++i){
				String familyId = familyIds.get(i);
				if( membersByFamily.containsKey(familyId) )
					membersByFamily.get(familyId).clear();
			}
		}
		
		// The clearing above has already happened, so blank data leaves the targeted families
		// empty.
		if( TextUtils.isEmpty(data) ) {
			if( LogWriter.isLoggable(Log.INFO) ) {
				LogWriter.log(Log.INFO, "blank data to parse...");
			}
			return;
		}
		

		try {
			JSONObject jsonResponse = new JSONObject(data);
			JSONArray memList = jsonResponse.getJSONArray("members");
			
			if( LogWriter.isLoggable(Log.DEBUG) ) {
				LogWriter.log(Log.DEBUG, "JSON DATA ==> members : " + memList.length());
			}
			
			for(int j=0; j<memList.length(); ++j){
				
				JSONObject member = memList.getJSONObject(j);
				
				
				Member mem = new Member();
				
				String familyId = "";
				// Each key is read in its own try, so a missing key leaves that field at its
				// default and the member is still stored.
				try{
					familyId = member.getString("familyid");
					mem.familyId = familyId;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String clientversion = member.getString("clientversion");
					mem.clientVersion = clientversion;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String model = member.getString("model");
					mem.model = model;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String starttime = member.getString("starttime");
					mem.startTime = starttime;
				} catch(Exception e){
					LogWriter.logException(e);
				}

				try{
					String status = member.getString("status");
					mem.status = status;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String uuid = member.getString("uuid");
					mem.uuid = uuid;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String image = member.getString("image");
					mem.image = image;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String osversion = member.getString("osversion");
					mem.osVersion = osversion;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String authid = member.getString("authid");
					mem.authId = authid;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String emailid = member.getString("emailid");
					mem.emailId = emailid;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String rootedtype = member.getString("rooted_type");
					mem.rootedType = rootedtype;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String c2dm = member.getString("c2dm");
					mem.fcmToken = c2dm;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String timezone = member.getString("timezone");
					mem.timeZone = timezone;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String name = member.getString("name");
					mem.name = name;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String osfamily = member.getString("osfamily");
					mem.osFamily = osfamily;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String phone = member.getString("phone");
					mem.phone = phone;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				
				// Members are filed by their own familyid, not by familyIds. A response that
				// carries other families therefore appends to their lists without clearing them
				// first.
				if( !membersByFamily.containsKey(familyId))
					membersByFamily.put(familyId, new ArrayList<Member>());
				
				membersByFamily.get(familyId).add(mem);
			}
			
		} catch (Exception e) {
			// Reached on a bad top-level document or a non-object element. Members added before
			// the failure stay.
			LogWriter.logException(e);
		}
	}
	
	
	public final String toJson(){
		JSONObject notificationObj = new JSONObject();
		
		try {
			
			// The status 200 and the reason text are fixed. Any failure while building the object
			// is swallowed without logging.
			notificationObj.put("status", 200);
			notificationObj.put("reason", "Member details");
			
			notificationObj.put("members", buildMembersArray());
			
		} catch (Exception e) {
		}
		
		return notificationObj.toString();
	}

}
