/*
 * Parses a JSON response holding a "Locations" array into Location objects kept in one list.
 * parseLocations replaces the list's contents on each call, and getLocations hands out that same
 * list object.
 */
package net.zaldavik.android.protocol;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLocationsResponse {

	/**
	 * Final and reused: each parse clears and refills it, so a reader holding the list sees it
	 * change.
	 */
	public final ArrayList<Location> locations = new ArrayList<Location>();
	
	public final ArrayList<Location> getLocations(){
		return locations;
	}
	
	public final synchronized void parseLocations(String data) {

		// Cleared before any check, so blank or unparseable input leaves the list empty rather
		// than holding the previous result.
		locations.clear();
		
		if( TextUtils.isEmpty(data) ) {
			if( LogWriter.isLoggable(Log.INFO) ) {
				LogWriter.log(Log.INFO, "blank data to parse...");
			}
			return;
		}
		
		JSONArray locationArray = null;
		
		try {
			JSONObject jsonResponse = new JSONObject(data);
			locationArray = jsonResponse.getJSONArray("Locations");
		} catch (Exception e) {
			LogWriter.logException(e);
			return;
		}
		
		try {
			
			for(int i=0; i<locationArray.length(); ++i){
				
				JSONObject object = locationArray.getJSONObject(i);
				
				Location loc = new Location();
				
				// Each key is read in its own try, so a missing key leaves only that Location
				// field at its default and the entry is still added. "range" fills accuracy,
				// "uuid" fills memberId and "CNT" fills count.
				try{
					String familyId = object.getString("familyid");
					loc.familyId = familyId;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String longitude = object.getString("long");
					loc.longitude = longitude;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String latitude = object.getString("lat");
					loc.latitude = latitude;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String time = object.getString("time");
					loc.time = time;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String range = object.getString("range");
					loc.accuracy = range;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String uuid = object.getString("uuid");
					loc.memberId = uuid;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String battery = object.getString("battery");
					loc.battery = battery;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String charging = object.getString("charging");
					loc.isCharging = charging;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String count = object.getString("CNT");
					loc.count = count;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String speed = object.getString("speed");
					loc.speed = speed;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				locations.add(loc);
			}
		} catch (Exception e) {
			// Reached when an array element is not an object. Parsing stops there, and the
			// locations already added stay in the list.
			LogWriter.logException(e);
		}
	}
}
