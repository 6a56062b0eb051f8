/*
 * Holds places grouped by family id, parsed from a JSON "places" array and serialized back with a
 * status and reason. parsePlaces refreshes either all families or only the listed ones.
 * buildPlacesArray emits places only for families that also appear in the shared GetPlaces
 * response. Each Place keeps the uuids of its members in a string list.
 */
package net.zaldavik.android.protocol;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.monitor.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPlacesResponse {

	public final HashMap<String, ArrayList<Place>> placesByFamily = 
			new HashMap<String, ArrayList<Place>>();
	
	public final JSONArray buildPlacesArray(){
		JSONArray array = new JSONArray();
		
		// The shared response fixes which family ids are visited, and this instance's own map
		// supplies the places.
		GetPlacesResponse memberResponse = GetPlaces.getPlacesResponse();
		
		Set<String> allFamilyIds = memberResponse.placesByFamily.keySet();
		
		if( allFamilyIds!=null )
			for(String familyId : allFamilyIds ) {
				if( !placesByFamily.containsKey(familyId) ) continue;
				
				ArrayList<Place> placesList = placesByFamily.get(familyId);
		
				for(int i=0; i<placesList.size(); ++i){
					JSONObject object = new JSONObject();
					Place places = placesList.get(i);
					
					try {
						// address is written as "id", mirroring parsePlaces, which fills address
						// from "id".
						object.put("id", places.address);
						object.put("familyid", places.familyId);
						object.put("long", places.longitude);
						object.put("lat", places.latitude);
						object.put("range", places.range);
						object.put("direction", places.direction);
						object.put("name", places.name);
						// The list of member uuids becomes a JSON array of strings.
						object.put("members", new JSONArray(places.members));
						
						array.put(object);
					} catch (Exception e1) {
						LogWriter.logException(e1);
					}
				}
			}
		
		return array;
	}
	
	
	
	
	/**
	 * Returns the stored list itself, or null when the family has never been parsed. Unlike
	 * GetMemberResponse.getFamilyMemberList, it creates no empty entry.
	 */
	public final ArrayList<Place> getPlacesOfFamily(String familyId){
		ArrayList<Place> locations = placesByFamily.get(familyId);
		
		if( LogWriter.isLoggable(Log.DEBUG) ) {
			LogWriter.log(Log.DEBUG, "Place array : " + locations);
		}
		
		return locations;
	}
	
	
	/**
	 * A null familyIds empties the whole map; otherwise only the listed families' lists are
	 * emptied, keeping their keys. Clearing happens before the blank-data check, so an empty
	 * response leaves those families with no places.
	 */
	public final synchronized void parsePlaces(String data, ArrayList<String> familyIds){
		
		if( familyIds==null )
			placesByFamily.clear();
		else {
			for(int i=0; i<familyIds.size(); ++i){
				String familyId = familyIds.get(i);
				if( placesByFamily.containsKey(familyId) )
					placesByFamily.get(familyId).clear();
			}
		}

		
		if( TextUtils.isEmpty(data) ) {
			if( LogWriter.isLoggable(Log.INFO) ) {
				LogWriter.log(Log.INFO, "blank data to parse...");
			}
			return;
		}
		
		if( LogWriter.isLoggable(Log.INFO) ) {
			LogWriter.log(Log.INFO, "raw data : " + data);
		}
		
		
		// Parsing the top level on its own lets a malformed document return after logging, with
		// the clearing above already done.
		JSONObject jsonResponse = null;
			try {
			jsonResponse = new JSONObject(data);
		} catch (Exception e1) {
			LogWriter.logException(e1);
			return;
		}
		
		JSONArray places = null;
		
		try {
			places = jsonResponse.getJSONArray("places");
			
			
			if( LogWriter.isLoggable(Log.INFO) ) {
				LogWriter.log(Log.INFO, "places : " + places);
			}
			
			if( places==null )
				return;
			
			
			for(int i=0; i<places.length(); ++i){
					
				JSONObject place = places.getJSONObject(i);
				
				if( LogWriter.isLoggable(Log.INFO) ) {
					LogWriter.log(Log.INFO, "place : " + i + " : " + place.toString());
				}
				
				
				Place pl = new Place();
				
				String familyId = "";
				
				// Each key is read in its own try, so a missing key leaves that Place field at its
				// default and the place is still stored. If "familyid" itself is missing, the
				// place is stored under an empty family id.
				try{
					familyId = place.getString("familyid");
					pl.familyId = familyId;
				} catch(Exception e){
					LogWriter.logException(e);
				}

				
				try{
					String longitude = place.getString("long");
					pl.longitude = longitude;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String latitude = place.getString("lat");
					pl.latitude = latitude;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String name = place.getString("name");
					pl.name = name;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String range = place.getString("range");
					pl.range = range;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String id = place.getString("id");
					pl.address = id;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				try{
					String direction = place.getString("direction");
					pl.direction = direction;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				
				// The uuid list is assigned only after every element has been read. A bad element
				// therefore leaves members at its default instead of a partial list.
				try{
					JSONArray membersArray = place.getJSONArray("members");
					
					ArrayList<String> memberList = new ArrayList<String>();
					
					for(int j=0; j<membersArray.length(); ++j){
						String uuid = membersArray.getString(j);
						memberList.add(uuid);
					}
					
					pl.members = memberList;
				} catch(Exception e){
					LogWriter.logException(e);
				}
				
				// Places are filed by their own familyid, so families not named in familyIds are
				// appended to without being cleared.
				if( !placesByFamily.containsKey(familyId))
					placesByFamily.put(familyId, new ArrayList<Place>());
				
				placesByFamily.get(familyId).add(pl);
			}
			
		} catch (Exception e) {
			// A non-object element stops the loop, and places already added are kept.
			LogWriter.logException(e);
		}
	}
	
	
	public final String toJson() {
		JSONObject notificationObj = new JSONObject();

		try {

			notificationObj.put("status", 200);
			notificationObj.put("reason", "Places");
			
			notificationObj.put("places", buildPlacesArray());

		} catch (Exception e) {
			LogWriter.logException(e);
		}

		return notificationObj.toString();
	}
	
}
