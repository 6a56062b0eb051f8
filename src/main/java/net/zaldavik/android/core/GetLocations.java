/*
 * Reads member locations from the local LOCATION table and keeps that table filled from a server
 * on a repeating timer. The lookup methods first try GetQuickLocation, except findLastLocation,
 * which goes straight to the table; otherwise they find the member's newest _time and then load
 * the row with that time. Syncing starts from start2 or a matching timer callback:
 * startLocationSync runs fetchLocations on a new thread. fetchLocations authenticates if needed,
 * posts the request and stores each returned location not stamped in the future. It then fetches
 * again after a full page, purges rows older than thirty days, restarts the timer and notifies a
 * handler.
 */
package net.zaldavik.android.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zaldavik.android.fragments.HomeFragment;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.TiTask;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.protocol.BaseRequest;
import net.zaldavik.android.protocol.GetLocationsRequest;
import net.zaldavik.android.protocol.GetLocationsResponse;
import net.zaldavik.android.protocol.Location;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public class GetLocations extends TiTask {
	
	/**
	 * Shared by all instances; -1 until fetchLocations first starts a timer, then holds the id of
	 * the one timer whose firing triggers a sync.
	 */
	public static long timerId = -1;
	
	/**
	 * Two queries: the first gets the member's largest _time, the second loads the row with that
	 * time. Only latitude, longitude and accuracy are filled in; null is returned when no row is
	 * found or any exception is caught.
	 */
	public static Location findLastLocation(String memberId){
		Cursor myCursor=null;
		Cursor hisCursor=null;
		
		Location location = null;

		DatabaseInterface myDatabase = DatabaseInterface.getInstance();
		
		try{
			// MAX is an aggregate, so SQLite returns one row even for a member with no rows;
			// getString(0) is then null and the second selection becomes _time='null', which
			// matches nothing.
			String[] columns = new String[]{"MAX(_time)"};
			String selection = "_memberid=" + DatabaseUtils.sqlEscapeString(String.valueOf(memberId));
			hisCursor = myDatabase.query("LOCATION", columns, selection, null, null);
		
			if(hisCursor != null) {
				if(hisCursor.moveToFirst()) {

					columns = null;
					// If several rows share the newest time, moveToFirst takes whichever the query
					// returns first.
					selection = "_memberid=" + DatabaseUtils.sqlEscapeString(String.valueOf(memberId)) + " and _time='"+hisCursor.getString(0)+"'";
					myCursor = myDatabase.query("LOCATION", columns, selection, null, null);

					if(myCursor != null && myCursor.moveToFirst()) {
						// Coordinates are read as doubles and turned back into text for the
						// Location fields.
						double latitude = myCursor.getDouble(myCursor.getColumnIndex("_latitude"));
						double longitude = myCursor.getDouble(myCursor.getColumnIndex("_longitude"));
						String accuracy = myCursor.getString(myCursor.getColumnIndex("_accuracy"));

						if(LogWriter.isLoggable(Log.DEBUG))
							LogWriter.log(Log.DEBUG, "latitude : " + latitude + ", longitude : " + longitude + ", accuracy : " + accuracy);

						location = new Location();
						location.latitude = String.valueOf(latitude);
						location.longitude = String.valueOf(longitude);
						location.accuracy = accuracy;
					}
				}
			}
			
		} catch (Exception e) {
			LogWriter.logException(e);
		} finally {
			// Both cursors are closed here whether the queries succeeded or threw.
			if(myCursor != null) {
				myCursor.close();
			}
			if(hisCursor != null)
				hisCursor.close();
		}

		if(LogWriter.isLoggable(Log.DEBUG))
			LogWriter.log(Log.DEBUG, "location : " + location);
		
		return location;
	}
	
	
	
	/**
	 * Static synchronized, so it locks the class object and cannot run at the same time as
	 * findLastLocationDetails. The GetQuickLocation result wins when present; its latitude and
	 * longitude text must parse as numbers, since this parse sits outside the try block.
	 */
	public synchronized  static LatLng findLastLatLng(String memberId){
		Cursor t_cursor=null;
		Cursor mCursor=null;

		LatLng latLng = null;

		Location location = null;

		location = GetQuickLocation.getQuickLocation(memberId);

		if(location != null)
		{
			double latitude = Double.parseDouble(location.latitude);
			double longtitude = Double.parseDouble(location.longitude);
			if(LogWriter.isLoggable(Log.DEBUG))
				LogWriter.log(Log.DEBUG, "Quick : latitude :: " + latitude +", longitude :: "+longtitude);
			latLng = new LatLng(latitude, longtitude);
			return latLng;
		}
		else
		{

			// Fallback to the same two-step newest-row lookup used by findLastLocation; returns
			// null when nothing is found.
			DatabaseInterface myDatabase = DatabaseInterface.getInstance();

			try{
				String[] columns = new String[]{"MAX(_time)"};
				String selection = "_memberid=" + DatabaseUtils.sqlEscapeString(String.valueOf(memberId));
				t_cursor = myDatabase.query("LOCATION", columns, selection, null, null);

				if(t_cursor != null) {
					if(t_cursor.moveToFirst()) {

						columns = null;
						selection = "_memberid=" + DatabaseUtils.sqlEscapeString(String.valueOf(memberId)) + " and _time='"+t_cursor.getString(0)+"'";
						mCursor = myDatabase.query("LOCATION", columns, selection, null, null);

						if(mCursor != null && mCursor.moveToFirst()) {
							double latitude = mCursor.getDouble(mCursor.getColumnIndex("_latitude"));
							double longtitude = mCursor.getDouble(mCursor.getColumnIndex("_longitude"));

							if(LogWriter.isLoggable(Log.DEBUG))
								LogWriter.log(Log.DEBUG, "History : latitude : " + latitude +", longitude : "+longtitude);

							latLng = new LatLng(latitude, longtitude);
						}
					}
				}

			} catch (Exception e) {
				LogWriter.logException(e);
			} finally {
				if(mCursor != null) {
					mCursor.close();
				}
				if(t_cursor != null)
					t_cursor.close();
			}
		}

		return latLng;
	}
	
	/**
	 * Returns a freshly built Location, filled from the GetQuickLocation result or from the
	 * member's newest LOCATION row, or null when neither yields one.
	 */
	public synchronized static Location findLastLocationDetails(String memberId){
		Cursor t_cursor=null;
		Cursor mCursor=null;

		Location msLocation = null;

		Location location = null;
		
		location = GetQuickLocation.getQuickLocation(memberId);
		
		if(location != null)
		{
			// Field-by-field copy, so the caller gets a new object, not the instance
			// GetQuickLocation returned.
			msLocation = new Location();
			msLocation.latitude = location.latitude;
			msLocation.longitude = location.longitude;
			msLocation.accuracy = location.accuracy;
			msLocation.speed = location.speed;
			msLocation.battery = location.battery;
			msLocation.time = location.time;
			msLocation.isCharging = location.isCharging;
			msLocation.familyId = location.familyId;
			msLocation.memberId = location.memberId;
			msLocation.count = location.count;
		}
		else
		{

			DatabaseInterface myDatabase = DatabaseInterface.getInstance();

			try{
				String[] columns = new String[]{"MAX(_time)"};
				String selection = "_memberid=" + DatabaseUtils.sqlEscapeString(String.valueOf(memberId));
				t_cursor = myDatabase.query("LOCATION", columns, selection, null, null);

				if(t_cursor != null) {
					if(t_cursor.moveToFirst()) {

						columns = null;
						selection = "_memberid=" + DatabaseUtils.sqlEscapeString(String.valueOf(memberId)) + " and _time='"+t_cursor.getString(0)+"'";
						mCursor = myDatabase.query("LOCATION", columns, selection, null, null);

						if(mCursor != null && mCursor.moveToFirst()) {
							// Unlike the other lookups, coordinates are read as text here, so
							// stored strings pass through without a double round trip.
							String latitude = mCursor.getString(mCursor.getColumnIndex("_latitude"));
							String longtitude = mCursor.getString(mCursor.getColumnIndex("_longitude"));
							if(LogWriter.isLoggable(Log.DEBUG))
								LogWriter.log(Log.DEBUG, "History : latitude : " + latitude +", longitude : "+longtitude);

							String accuracy = mCursor.getString(mCursor.getColumnIndex("_accuracy"));
							String speed   = mCursor.getString(mCursor.getColumnIndex("_speed"));
							String battery = mCursor.getString(mCursor.getColumnIndex("_battery"));
							String isCharging = mCursor.getString(mCursor.getColumnIndex("_ischarging"));
							String time = mCursor.getString(mCursor.getColumnIndex("_time"));
							String memberid = mCursor.getString(mCursor.getColumnIndex("_memberid"));
							String familyid = mCursor.getString(mCursor.getColumnIndex("_familyid"));
							String cnt = mCursor.getString(mCursor.getColumnIndex("_cnt"));

							msLocation = new Location();
							msLocation.latitude = latitude;
							msLocation.longitude = longtitude;
							msLocation.accuracy = accuracy;
							msLocation.speed = speed;
							msLocation.battery = battery;
							msLocation.time = time;
							msLocation.isCharging = isCharging;
							msLocation.familyId = familyid;
							msLocation.memberId = memberid;
							msLocation.count = cnt;
						}
					}
				}

			} catch (Exception e) {
				LogWriter.logException(e);
			} finally {
				if(mCursor != null) {
					mCursor.close();
				}
				if(t_cursor != null)
					t_cursor.close();
			}
		}
		
		return msLocation;
	}
	
	/**
	 * Returns the member's newest location time as raw milliseconds when format is "millisecond",
	 * otherwise as clock time for today or day and month for earlier days. With no location found,
	 * startTime stays 0, so "millisecond" gives "0".
	 */
	public static String formatLastSeenTime(String memberIds,String format)
	{
		Cursor c = null;
		long startTime=0;
		String newstartTime = null;
		Location location = null;
		location = GetQuickLocation.getQuickLocation(memberIds);

		if(location != null)
			startTime = Long.parseLong(location.time);
		else{
			DatabaseInterface myDatabase = DatabaseInterface.getInstance();
			
			try{
				String selection = "(_memberid=" + DatabaseUtils.sqlEscapeString(String.valueOf(memberIds)) + ")";
				String[] columns = new String[]{"_time"};
				// The limit is appended to the ORDER BY clause, so only the newest row comes back
				// and the do-while loop runs at most once.
				String sortOrder = "_time DESC limit 1";
				c = myDatabase.query("LOCATION",columns,selection,null,sortOrder);
				if(c!=null){
					if(c.moveToFirst()){
						do {
							startTime = Long.valueOf(c.getString(c.getColumnIndex("_time")));
						}while(c.moveToNext());
					}
				}
			} catch (Exception e) {
				LogWriter.logException(e);
			} finally {
				if(c!=null)
					c.close();
			}
		}
		
		// format must be non-null; any value other than "millisecond" takes the human-readable
		// branch.
		if(format.equals("millisecond"))
		{
			newstartTime = String.valueOf(startTime);
		}
		else
		{
			String validFormat = null;
			String todayDate = null;
			Date today = null;
			DateFormat dflocal = null;
			DateFormat df = null;
	        String formattedDate = null;
	        SimpleDateFormat sfd = null;

	        long receivedTime = startTime;
	        Date mDate = new Date(receivedTime);
	        // Both formatters use the device's default time zone; the first gives text like "03:25
	        // PM", the second a two-digit day and short month name.
	        dflocal = new SimpleDateFormat("hh:mm a", java.util.Locale.US);
	        df = new SimpleDateFormat("dd MMM", java.util.Locale.US);

	        formattedDate = df.format(mDate);
	        validFormat = "dd MMMM yyyy";
	        sfd = new SimpleDateFormat(validFormat, java.util.Locale.US);
	        todayDate = sfd.format( System.currentTimeMillis());

	        if(LogWriter.isLoggable(Log.DEBUG))
	        	LogWriter.log(Log.DEBUG,"formatedDate : "+ formattedDate + ", todayDate : " + todayDate);
	        
	        // start of today, used to pick time-only or date-only output
	        todayDate += " 00:00:00";
	        // Today's date plus " 00:00:00" is parsed back to get local midnight as a Date for the
	        // comparison below.
	        sfd = new SimpleDateFormat(validFormat +" hh:mm:ss", java.util.Locale.US);
	        try {
				today = sfd.parse(todayDate);
			} catch (ParseException e) {
			}
	        
	        // A time at or after today's midnight is shown as clock time only; anything earlier
	        // shows day and month with no clock time.
	        if(receivedTime >= today.getTime())
	        	newstartTime = dflocal.format(mDate);
	        else
	        	newstartTime = df.format(mDate);
		}
		
		return newstartTime;
	}
	
	@Override
	public void start2() {
		startLocationSync();
	}

	@Override
	public void onTimerFired(int timerId) {
		if(LogWriter.isLoggable(Log.INFO))
			LogWriter.log(Log.INFO, "GetLocation: onTimerFired: " + timerId);
		
		if(timerId == this.timerId) {
			this.startLocationSync();
		} else if(LogWriter.isLoggable(Log.WARN)) {
			LogWriter.log(Log.WARN, "unknown timer fired... Ignoreit: lastTimeId:[" + this.timerId + "]");
		}
	}
	
	public final void startLocationSync() {
		// Each call starts a new thread; the CPU lock is held for the whole fetch and released in
		// finally even when fetchLocations throws, and any exception is dropped.
		new Thread() {
			
			@Override
			public void run() {
				super.run();
				
				Helper.lockCpu();
				try {
					int rese = fetchLocations();
					if(rese != 200) {
						if(LogWriter.isLoggable(Log.INFO))
							LogWriter.log(Log.DEBUG, "GetLocationsRequest : error response");
					}
				} catch(Exception e) {
					
				} finally {
					Helper.unlockCpu();
				}
			}
		}.start();
	}
	
	public final int fetchLocations() {
		// Locks the GetFamilyMembers class object, so this serializes with any code holding that
		// same monitor; the recursive call below re-enters it because Java monitors are reentrant.
		synchronized (GetFamilyMembers.class) {
			int responseCode = -1;

		    // When authentication fails this returns early, skipping the timer restart and handler
		    // message at the end of the method.
		    if(!Authorize.isAuthenticated()) {
		    	Authorize authorize = new Authorize();
		    	responseCode = authorize.authenticate();
		    	if(responseCode != 200) {
		    		if(LogWriter.isLoggable(Log.ERROR))
						LogWriter.logError("this cilent is not authenitcated...can not send Request");
		    		return responseCode;
		    	}
		    }
		    
		    try {
				GetLocationsRequest request = new GetLocationsRequest();
			
				request.setAuthId(Config.getString2("authid"));
				// Page size 50; the same number is the full-page test that triggers another fetch.
				request.setMemberCount(String.valueOf(50));
				
				String content = request.toJson();
				
				String url = "https://server.example/app/api/location/";
				if(LogWriter.isLoggable(Log.INFO)) {
					LogWriter.logDebug("GetLocationsRequest url : " + url);
				}

				HttpClient httpClient = Helper.createHttpClient();
				HttpResponse response = httpClient.execute(Helper.createJsonPost(url, content));
				
				// The body is read before the null check below.
				String responseData = Helper.readResponseBody(response);
				if(LogWriter.isLoggable(Log.INFO))
					LogWriter.logDebug("Get Locations response :: " + responseData);
				if(response != null) {
					int httpResponseCode = response.getStatusLine().getStatusCode();
					
					if(LogWriter.isLoggable(Log.INFO))
						LogWriter.logDebug("httpResponseCode : " + httpResponseCode + ", httpResponse : " + response.getStatusLine());
					// For a non-200 HTTP status responseCode keeps its earlier value: -1, or 200
					// if authentication just ran.
					if(httpResponseCode == 200) {
						BaseRequest br = BaseRequest.fromJson(responseData);
						// The status inside the JSON body is checked separately from the HTTP
						// status.
						responseCode = br.getStatus();
						if(responseCode == 200) {
							GetLocationsResponse mGetLocations = new GetLocationsResponse();
							mGetLocations.parseLocations(responseData);
							
							DatabaseInterface myDatabase = DatabaseInterface.getInstance();
							String locationTime=null;
							boolean isPerfectEntry = false;
							boolean isAnyLocationInserted=false;
							if(LogWriter.isLoggable(Log.INFO))
								LogWriter.logDebug("mGetLocations size : " + mGetLocations.getLocations().size());
							for(int i=0;i<mGetLocations.getLocations().size();i++){
								Location mLocation = mGetLocations.getLocations().get(i);
								if(LogWriter.isLoggable(Log.INFO) && mLocation != null){
									// isPerfectEntry and locationTime feed only the log line
									// below; the real filter is repeated in the next condition.
									isPerfectEntry = Long.parseLong(mLocation.getmTime()) <= System.currentTimeMillis();
									locationTime = mLocation.getmTime();
									LogWriter.logDebug("isPerfectEntry : " + isPerfectEntry + " , locationTime : " + locationTime +" , currentTime : " + System.currentTimeMillis());
								}

								// skip entries stamped in the future
								if(mLocation != null && Long.parseLong(mLocation.getmTime()) <= System.currentTimeMillis()){
									isAnyLocationInserted = true;
									ContentValues values = new ContentValues();
									values.put("_time", mLocation.getmTime());
									values.put("_longitude",mLocation.getmLongitude());
									values.put("_latitude",mLocation.getmLatitude());
									values.put("_altitude","");
									values.put("_accuracy",mLocation.getmAccuracy());
									values.put("_battery",mLocation.getmBatteryPercentage());
									values.put("_ischarging",mLocation.getmChargingType());
									values.put("_speed",mLocation.getmSpeed());
									values.put("_memberid",mLocation.getmMemberId());
									values.put("_cnt", mLocation.getmCNT());
									// Server locations are stored with fixed type, alert, geofence
									// and place values and an empty altitude.
									values.put("_type",0);
									values.put("_alerttype",3);
									values.put("_geofencetype",3);
									values.put("_placeid",0);
									values.put("_familyid",mLocation.getmFamilyId());

									// A failed insert throws into the outer catch, so later
									// entries and the purge are skipped, but the timer is still
									// restarted.
									myDatabase.insertOrThrow("LOCATION", values);
								}
							}
							
							if(LogWriter.isLoggable(Log.INFO))
								LogWriter.logDebug("isAnyLocationInserted : " + isAnyLocationInserted);

							// a full page may mean more locations are waiting on the server
							if(isAnyLocationInserted && mGetLocations.getLocations().size()>=50){
								// The result is ignored. Each nested call also restarts the timer,
								// and this call then cancels that timer and starts its own, so one
								// timer stays pending.
								fetchLocations();
							}

							// The L suffix keeps the product in long arithmetic: 30*24*60*60*1000
							// = 2,592,000,000, which would overflow an int.
							long timeAgoMonth = System.currentTimeMillis() - (30L*24*60*60*1000);
							if(LogWriter.isLoggable(Log.DEBUG))
								LogWriter.logDebug("timeAgoMonth : " + timeAgoMonth);
							String where = "_time" + "<='" + timeAgoMonth + "'";
							// Purges rows of every member whose quoted time is at or before the
							// cutoff, on every successful fetch.
							myDatabase.deleteRows("LOCATION", null, where);

						} else {
							String reason = br.getReason();
							
							// The body's status and reason go to Helper.handleErrorCode; nothing
							// is inserted or purged on this path.
							Helper.handleErrorCode(responseCode, reason);
							
							if(LogWriter.isLoggable(Log.ERROR))
								LogWriter.logDebug("Error : " + responseCode + ", reason : " + reason);
						}
					}
				} else {
					if(LogWriter.isLoggable(Log.ERROR))
						LogWriter.logDebug("null http response");
				}
				
		    } catch(Exception e) {
		    	if(LogWriter.isLoggable(Log.ERROR))
					LogWriter.logException(e);
		    	LogWriter.stackTraceToString(e);
		    	responseCode = -1;
		    }
		    
		    // Records the time of this attempt whether it succeeded or not.
		    Config.setLong("lastLocationsIdFP", System.currentTimeMillis());
		    // The previous timer is cancelled before a new one starts, so at most one stays
		    // pending from this code.
		    if(timerId > 0)
		    	CallService.timerManager.cancelTimer(timerId);
		    
		    // The configured value is in seconds and must parse as an int; for example 300 becomes
		    // 300 * 1000 = 300000 ms.
		    int getLocationInterval = Integer.parseInt(
					Config.getString2("getlocationreqtimefp"));
		    if(LogWriter.isLoggable(Log.DEBUG))
				LogWriter.logDebug("getLocationInterval : " + getLocationInterval);
		    timerId = CallService.timerManager.startTimer(getLocationInterval * 1000, this);

			// The UI handler gets message code 1 only while HomeFragment is in the foreground,
			// after every run that reaches this point.
			if (SmsBroadcastReceiver.handler != null && HomeFragment.isForeground == true) {
				Message msg = Message.obtain(SmsBroadcastReceiver.handler, 1, null);
				SmsBroadcastReceiver.handler.sendMessage(msg);
			}
		    
			return responseCode;
		}
	}

}
