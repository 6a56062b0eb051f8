/*
 * Serializes a request made of an auth id, an optional response id and a list of family ids into a
 * JSON string. Callers fill the public fields or use the setters, then call toJson, which calls
 * buildFamilyIdArray only when families are present.
 */
package net.zaldavik.android.protocol;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDataRequest {
	
	public ArrayList<String> familyIds = new ArrayList<String>();
	
	public String authId = "";
	
	public String responseId = "";
	
	
	/**
	 * Copies familyIds in order into a JSON array, so a two-entry list gives ["a","b"]. An element
	 * that fails to add is logged and skipped.
	 */
	public final JSONArray buildFamilyIdArray(){
		JSONArray familyIdArray = new JSONArray();
		
		for(int i=0; i<familyIds.size(); ++i){
			try{
				String id = familyIds.get(i);
				familyIdArray.put(id);
			} catch(Exception e){
				LogWriter.logException(e);
			}
		}
		if( LogWriter.isLoggable(Log.DEBUG) ) {
			LogWriter.log(Log.DEBUG, "Family Ids : " + familyIdArray.toString());
		}
		return familyIdArray;
	}

	public final void setAuthId(String authId) {
		this.authId = authId;
	}
	
	public final void setResponseId(String responseId){
		this.responseId = responseId;
	}
	
	public final synchronized String toJson(){
		JSONObject notificationObj = new JSONObject();
		
		try {
			notificationObj.put("authid", authId);
		} catch (Exception e) {
			LogWriter.logException(e);
		}
		
		// responseid is sent only when it is non-empty, and familyid only when the list has
		// entries.
		if( !TextUtils.isEmpty(responseId) ) {
			try {
				notificationObj.put("responseid", responseId);
			} catch (Exception e) {
				LogWriter.logException(e);
			}
		}
		
		if( familyIds.size() > 0 ) {
			try {
				notificationObj.put("familyid", buildFamilyIdArray());
			} catch (Exception e) {
				LogWriter.logException(e);
			}
		}
		return notificationObj.toString();
	}

}
