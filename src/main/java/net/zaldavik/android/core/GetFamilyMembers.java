/*
 * Keeps one process-wide cache of family members (a parsed GetMemberResponse) and answers lookups
 * against it by family id, member UUID or name. The cache is filled lazily from the JSON saved
 * under "familyMemberResponseFP" in Config, and requestMembers refreshes it from the server and
 * saves it back. Lookups without a family id first resolve one with findFamilyId, which scans
 * every family returned by DatabaseInterface.getFamilyList(1). After a successful refresh,
 * requestMembers also checks the device's own push token, then starts location reporting.
 */
package net.zaldavik.android.core;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.GetDataRequest;
import net.zaldavik.android.protocol.GetMemberResponse;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.workers.GetLocationWorker;
import net.zaldavik.android.monitor.util.URLUtils;

public class GetFamilyMembers {
	
	/**
	 * Shared cache read by every static lookup. Each lookup reaches it through getMemberResponse
	 * so that it is loaded first; requestMembers and updateMember change it in place.
	 */
	public static GetMemberResponse memberResponse;
	
	/**
	 * Creating an instance only forces the cache to load; no instance state is kept.
	 */
	public GetFamilyMembers() {
		getMemberResponse();
	}

	/**
	 * Returns null rather than an empty list when the family id is empty.
	 */
	public static ArrayList getMemberList(String familyId) {
		GetMemberResponse memberResponse = getMemberResponse();
		if(memberResponse != null && !TextUtils.isEmpty(familyId))
			return memberResponse.getFamilyMemberList(familyId);
		
		return null;
	}

	/**
	 * Always returns a list, possibly empty, with names in the cached order.
	 */
	public static ArrayList getMemberNames(String familyId) {
		GetMemberResponse memberResponse = getMemberResponse();
		ArrayList<String> membersName = new ArrayList<String>();

		if(memberResponse != null && !TextUtils.isEmpty(familyId)) {
			final ArrayList<Member> familyMemberList = memberResponse.getFamilyMemberList(familyId);
			if (familyMemberList != null) {
				for (int i = 0; i < familyMemberList.size(); i++) {
					membersName.add(familyMemberList.get(i).name);
				}
			}
		}
		return membersName;
	}
	
	/**
	 * Unlike getMemberNames, this reorders the result: a UUID equal to Config "uuidFP" (exact,
	 * case-sensitive match) is inserted at index 0. Example: members A, B (own), C give [A], then
	 * [B, A], then [B, A, C].
	 */
	public static ArrayList getMemberUuids(String familyId) {
		GetMemberResponse memberResponse = getMemberResponse();
		ArrayList<String> uuidList = new ArrayList<String>();

		if(memberResponse != null && !TextUtils.isEmpty(familyId)) {
			final ArrayList<Member> familyMemberList = memberResponse.getFamilyMemberList(familyId);
			if (familyMemberList != null) {
				for (int i = 0; i < familyMemberList.size(); i++) {
					// the own device's member goes first
					if(familyMemberList.get(i).uuid.equals(Config.getString("uuidFP")))
						uuidList.add(0, familyMemberList.get(i).uuid);
					else
						uuidList.add(familyMemberList.get(i).uuid);
				}
			}
		}
		return uuidList;
	}
	
	/**
	 * Returns the first family, in the order of DatabaseInterface.getFamilyList(1), whose member
	 * list holds the UUID (case-insensitive). Returns "" when no family matches or no cache
	 * exists.
	 */
	public static String findFamilyId(String memberUUID){
		
		GetMemberResponse memberResponse = getMemberResponse();
		String familyId = "";
		
		if(memberResponse != null){
		
			String TAG = FamilyContant.tag;

			ArrayList familyIdList = DatabaseInterface.getFamilyList(1);
			
			if(LogWriter.isLoggable(Log.INFO)) LogWriter.log(Log.DEBUG, "FAMILY ID ARRAY : " + familyIdList);
			
			for(int i = 0; i < familyIdList.size();i++){
				final ArrayList<Member> familyMemberList = memberResponse.getFamilyMemberList((String)familyIdList.get(i));
				for(int j = 0; j< familyMemberList.size();j++){
					if(familyMemberList.get(j).uuid.equalsIgnoreCase(memberUUID)){
						return (String)familyIdList.get(i);
					}
				}
			}
		}
		return familyId;
	}
	
	/**
	 * On first use, parses the saved JSON with a null family-id list. Later calls return the same
	 * object until requestMembers parses new data into it.
	 */
	public static GetMemberResponse getMemberResponse() {
		
		if(memberResponse == null) {
			memberResponse = new GetMemberResponse();
			memberResponse.parseMembers(Config.getString("familyMemberResponseFP"), null);
		}
		
		return memberResponse;
	}

	/**
	 * With an empty family id, the family is looked up through findFamilyId. If that finds
	 * nothing, the lookup runs with "" and normally falls through to null.
	 */
	public static Member findMember(String memberUUID, String familyId) {
		GetMemberResponse memberResponse = getMemberResponse();
		if(memberResponse != null) {
			if(TextUtils.isEmpty(familyId))
				familyId = findFamilyId(memberUUID);
			
			final ArrayList<Member> familyMemberList = memberResponse.getFamilyMemberList(familyId);
			if(familyMemberList != null) {
				for(int i = 0; i < familyMemberList.size();i++) {
					Member member = familyMemberList.get(i);
					if(member.uuid.equalsIgnoreCase(memberUUID))
						return  member;
				}
			}
		}

		return null;
	}

	/**
	 * The name match ignores case, and the first match wins, so duplicate names resolve to the
	 * earlier member. Returns "" when nothing matches.
	 */
	public static String findUuidByName(String memberName, String familyId) {
		GetMemberResponse memberResponse = getMemberResponse();

		if(memberResponse != null && !TextUtils.isEmpty(familyId)) {
			final ArrayList<Member> familyMemberList = memberResponse.getFamilyMemberList(familyId);
			if(familyMemberList != null) {
				for(int i = 0; i < familyMemberList.size(); i++) {
					Member member = familyMemberList.get(i);
					if(member.name.equalsIgnoreCase(memberName))
						return  member.uuid;
				}
			}
		}
		return "";
	}
	
	/**
	 * A matching member's Base64 image field is decoded to a bitmap. If there is no cache or no
	 * match, a fixed drawable resource is returned instead.
	 */
	public static Bitmap getMemberPhoto(final String memberUUID, final String familyId) {
		GetMemberResponse memberResponse = getMemberResponse();
		if(memberResponse != null) {
			String famId = familyId;
			if(TextUtils.isEmpty(familyId))
				famId = findFamilyId(memberUUID);
			
			final ArrayList<Member> familyMemberList = memberResponse.getFamilyMemberList(famId);
			if(familyMemberList != null) {
				for(int i = 0; i < familyMemberList.size(); i++) {
					Member member = familyMemberList.get(i);
					if(member.uuid.equalsIgnoreCase(memberUUID))
						return  Helper.decodeBase64Bitmap(member.image);
				}
			}
		}
		
		// default member picture
		return  Helper.getDrawableBitmap(2131230990);
	}
	
	/**
	 * Same resolution as findMember, but returns the name, or "" when not found.
	 */
	public static String getMemberName(String memberUUID, String familyId) {
		GetMemberResponse memberResponse = getMemberResponse();
		if(memberResponse != null) {

			if(TextUtils.isEmpty(familyId))
				familyId = findFamilyId(memberUUID);
			
			final ArrayList<Member> familyMemberList = memberResponse.getFamilyMemberList(familyId);
			if(familyMemberList != null) {
				for(int i = 0; i < familyMemberList.size(); i++) {
					Member member = familyMemberList.get(i);
					if(member.uuid.equalsIgnoreCase(memberUUID))
						return member.name;
				}
			}
				
		}
		return "";
	}

	/**
	 * Synchronized on the class, so concurrent refreshes run one at a time. Returns the
	 * HTTP-derived code (200 on success), the authorization code if authorizing first fails, or -1
	 * for a null response or any exception.
	 */
	public synchronized static int requestMembers(final ArrayList familyIdArray)  {
		
		HttpURLConnection huConn;
		String request;
		String rsp = null;
		int errorCode = -1;
		
		// An unauthenticated client tries to authorize before any network call. A non-200 result
		// ends the method without touching the cache.
		if(!Authorize.isAuthenticated()){
			Authorize auth = new Authorize();
		    errorCode = auth.requestAuthorization(false);
			if(errorCode != 200){
				
				if(LogWriter.isLoggable(Log.ERROR)){ LogWriter.log(Log.ERROR, "this cilent is not authenitcated...can not send Request");}
					return errorCode;
			}
		}
		try{

	        // The request body carries the stored auth id and the family ids to fetch, serialised
	        // to JSON and POSTed to the server URL below.
	        final GetDataRequest request1 = new GetDataRequest();

	        request1.authId = Config.getString("authid");
	        request1.familyIds = familyIdArray;
	        
	        request = request1.toJson();
			
			URL url = new URL(URLUtils.serverUrl("https://api.service.example/family/api/deviceprofile/getmembers/"));
			if (LogWriter.isLoggable(Log.INFO)){LogWriter.log(Log.DEBUG,"GetMembers url : "+url);
			 LogWriter.log(Log.DEBUG,"GetMembers content : "+request);
			 }
			 huConn = (HttpURLConnection) url.openConnection();
			 huConn.setRequestMethod("POST");
			 huConn.setDoOutput(true);
			 huConn.setUseCaches(false);
			 huConn.setRequestProperty("Content-Type","application/json");
			 huConn.setRequestProperty("Accept", "application/json");
			
			rsp = net.zaldavik.android.msg.Helper.sendHttpRequest(huConn, request);
			if (LogWriter.isLoggable(Log.INFO))LogWriter.log(Log.DEBUG,"GetMembers response : "+rsp);
			if (rsp != null) {
				// The status is taken from buildErrorResponse's responseCode, built from the HTTP
				// code and body, not from the raw HTTP code alone.
				errorCode = net.zaldavik.android.monitor.util.Helper.buildErrorResponse(huConn.getResponseCode(), rsp).responseCode;
				if (LogWriter.isLoggable(Log.INFO))LogWriter.log(Log.DEBUG, "httpUrlResponseCode : " + errorCode);
				if (errorCode == 200) {
			
					// Parsing updates the shared cache first. It is then re-serialised and saved,
					// so the next cold start of getMemberResponse sees the new data.
					memberResponse.parseMembers(rsp, familyIdArray);
					
					final String response = memberResponse.toJson();
					
					if (LogWriter.isLoggable(Log.INFO))LogWriter.log(Log.DEBUG, "GetMembers whole Response : " + response);
					Config.setString("familyMemberResponseFP", response);
					              
					if (LogWriter.isLoggable(Log.INFO))LogWriter.log(Log.DEBUG, "GetMembers members : " + memberResponse.getFamilyMemberList(Config.getFamilyId()).size());
					
					ArrayList<Member> members = memberResponse.getFamilyMemberList(Config.getFamilyId());
					
					if(members != null){
						// Looks up this device's own member in the first requested family.
						Member member =  findMember(Config.getString("uuidFP"),(String)familyIdArray.get(0));
						
						// A missing token or "NotRegistered" on the server side triggers repair.
						// The member is re-added only when a usable local token exists and
						// "ismemberadded" is set; otherwise a refresh is requested only if the
						// local token is empty.
						if(member != null && (TextUtils.isEmpty(member.fcmToken) || member.fcmToken.equalsIgnoreCase("NotRegistered"))){
							if(!TextUtils.isEmpty(Config.getPrefString("fcm_token")) && !Config.getPrefString("fcm_token").equalsIgnoreCase("NotRegistered") && Config.getBoolean("ismemberadded")){
								new AddFamilyMember();
								AddFamilyMember.addMember();
							}else {
								if(TextUtils.isEmpty(Config.getPrefString("fcm_token"))){
									String TAG = FamilyContant.tag;
									Helper.refreshFcmToken();
								}
							 }
						}
						
						if (LogWriter.isLoggable(Log.DEBUG))LogWriter.log(Log.DEBUG, "members size : " + members.size());
						
						// Location sending and periodic scheduling happen only when the configured
						// family's member list exists.
						new GetQuickLocation();
						GetQuickLocation.sendQuickLocationRequest();
						
						GetLocationWorker.schedulePeriodicWork();

					}
					
				} else {
					// On a non-200 code, the error is handed to handleErrorCode and
					// "lastRegisterIdFP" is reset to "0", as in the exception path.
					Helper.handleErrorCode(errorCode, "");
					 if (LogWriter.isLoggable(Log.ERROR))LogWriter.log(Log.DEBUG, "Error : " + errorCode);
						Config.setString("lastRegisterIdFP", "0");
					}
				} else { errorCode = -1; if (LogWriter.isLoggable(Log.ERROR))LogWriter.log(Log.DEBUG, "null http response"); }
		}catch(Exception e){
			if (LogWriter.isLoggable(Log.ERROR)) LogWriter.logException(e);
			LogWriter.stackTraceToString(e);
			Config.setString("lastRegisterIdFP", "0");
			errorCode = -1;
		}
		
		return errorCode;
		
	}

	/**
	 * Replaces every cached entry whose UUID matches, ignoring case. The change stays in memory:
	 * this method does not write the JSON back to Config.
	 */
	public static void updateMember(Member member, String familyId) {
		final GetMemberResponse memberResponse = getMemberResponse();
		if(memberResponse != null) {
			
			if(TextUtils.isEmpty(familyId))
				familyId = findFamilyId(member.uuid);
			
			final ArrayList<Member> familyMemberList = memberResponse.getFamilyMemberList(familyId);
			if (familyMemberList != null) {
				for (int i = 0; i < familyMemberList.size(); i++) {
					if (familyMemberList.get(i).uuid.equalsIgnoreCase(member.uuid))
						memberResponse.getFamilyMemberList(familyId).set(i, member);
				}
			}
		}
	}

	/**
	 * Acquires the CPU lock, then leaves run through the catch block. The finally block releases
	 * the lock on that path.
	 */
	static class CpuLockThread extends Thread {

		@Override
		public final void run() {
			super.run();
			Helper.lockCpu();
			try {
				throw null;
			} catch (Exception e) {
				return;
			}
			finally {
				Helper.unlockCpu();        }
		}
	}
}
