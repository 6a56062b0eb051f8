/*
 * Pulls family members' locations from a server on a WorkManager schedule, stores them in the
 * local LOCATION table, and answers lookups about each member's latest fix. A periodic request,
 * with its interval taken from config, runs doWork, which hands off to fetchLocations. That method
 * authorizes if needed, posts a JSON request, and inserts each returned row whose time is not in
 * the future. It asks again when a full batch of 50 arrived, prunes rows older than 30 days and
 * notifies a UI handler. The static readers mostly prefer the quick location from GetQuickLocation
 * and otherwise use the member's row with the greatest _time. fetchLocations holds the
 * GetFamilyMembers class lock, so it never overlaps other code synchronized on that same class.
 */
package net.zaldavik.android.workers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.maps.model.LatLng;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetQuickLocation;
import net.zaldavik.android.fragments.HomeFragment;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.Helper;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.protocol.GetLocationsRequest;
import net.zaldavik.android.protocol.GetLocationsResponse;
import net.zaldavik.android.protocol.Location;
import net.zaldavik.android.monitor.util.URLUtils;

/**
 * WorkManager runs this on a background thread; every lookup below is static and needs no
 * instance.
 */
public class GetLocationWorker extends Worker{

    /**
     * WorkManager's default factory creates workers by reflection with exactly these two
     * arguments, so this signature must stay as it is.
     */
    public GetLocationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Needs FamilyContant.appContext to be set before the call. The REPLACE policy cancels any
     * pending run under the same unique name and starts the interval again, so calling this after
     * a config change applies the new interval.
     */
    public static void schedulePeriodicWork() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The config value is in seconds; the 1000L turns the product into long arithmetic, so
        // "900" becomes 900000 ms with no int overflow. A non-numeric value throws
        // NumberFormatException here. WorkManager raises any interval shorter than its 15-minute
        // minimum to that minimum.
        PeriodicWorkRequest request =new PeriodicWorkRequest.Builder(GetLocationWorker.class,
                Integer.parseInt(Config.getString2("getlocationreqtimefp")) * 1000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .addTag("GetLocationWorker")
                .build();

        // The unique name keeps at most one periodic chain of this worker queued at a time.
        WorkManagerImpl.getInstance(FamilyContant.appContext).enqueueUniquePeriodicWork("GetLocationWorker", ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean success = false;
        try {

            // fetchLocations returns the server's effective code, the authorization code when
            // login failed, or -1 after an exception or a null response.
            int responseCode = fetchLocations();
            if(responseCode != 200){
                if(LogWriter.isLoggable(Log.INFO)){
                    LogWriter.log(Log.DEBUG, "GetLocationsRequest : error response");
                }
            } else{
                success = true;
            }
        } catch (Exception e){
            if(LogWriter.isLoggable(Log.INFO)){
                LogWriter.log(Log.DEBUG, "GetLocationsRequest : error "+e);
            }
        }

        // Success is reported only for 200; every other code and any exception thrown out of
        // fetchLocations gives a failure result.
        return success ? new Result.Success() : new Result.Failure();
    }

    /**
     * Finds the member's newest row in two steps: first MAX(_time), then the row carrying that
     * time. Only latitude, longitude and accuracy are filled in. Unlike the other readers it never
     * consults the quick location, and it returns null when nothing matches or a query fails.
     */
    public static Location getLatestLocation(String memberId) {
        Location mLocation = null;
        final DatabaseInterface databaseInterface = DatabaseInterface.getInstance();
        Cursor cursor = null;
        Cursor cursor_temp = null;
        try{
            cursor = databaseInterface.query("LOCATION",
                    new String[] { "MAX(_time)" },
                    "_memberid=" + DatabaseUtils.sqlEscapeString(memberId), null, null);
            // An aggregate without GROUP BY always yields one row, even for an unknown member, so
            // moveToFirst succeeds. getString(0) then returns null, and the second query looks for
            // _time='null', which matches no stored time, so the result stays null.
            if(cursor != null && cursor.moveToFirst()) {
                cursor_temp = databaseInterface.query("LOCATION",
                        null,
                        "_memberid="+DatabaseUtils.sqlEscapeString(memberId)+" and _time="+"'"+cursor.getString(0)+"'",
                        null, null);
                if(cursor_temp != null && cursor_temp.moveToFirst()) {
                    // Reading as double and turning it back into a String normalizes the text, so
                    // a stored "12.50" comes back as "12.5".
                    double latitude = cursor_temp.getDouble(cursor_temp.getColumnIndex("_latitude"));
                    double longitude = cursor_temp.getDouble(cursor_temp.getColumnIndex("_longitude"));
                    String accuracy = cursor_temp.getString(cursor_temp.getColumnIndex("_accuracy"));
                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "latitude : " + latitude + ", longitude : " + longitude + ", accuracy : " + accuracy);
                    }
                    mLocation = new Location();
                    mLocation.latitude = String.valueOf(latitude);
                    mLocation.longitude = String.valueOf(longitude);
                    mLocation.accuracy = accuracy;
                }
            }
        }catch(Exception ex){
            // Errors are only logged; the caller sees null just as for a member with no rows.
            LogWriter.logException(ex);
        } finally{
            // Both cursors are closed on every path, including after an exception thrown between
            // the two queries.
            if(cursor_temp != null){
                cursor_temp.close();
            }
            if(cursor!=null){
                cursor.close();
            }
        }
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "location : " + mLocation);
        }
        return mLocation;
    }

    /**
     * Static synchronized, so it shares the GetLocationWorker class lock with getLocationDetails
     * and the two never run at the same time. The quick location wins when present; otherwise the
     * newest stored row is used, and null comes back when neither exists.
     */
    public synchronized static LatLng getLatLng(String memberId) {

        LatLng mPoint = null;

        final Location mLocationDetails = GetQuickLocation.getQuickLocation(memberId);
        if(mLocationDetails == null) {
            final DatabaseInterface databaseInterface = DatabaseInterface.getInstance();
            Cursor cursor = null;
            Cursor cursor_temp = null;
            try{
                cursor = databaseInterface.query("LOCATION",
                        new String[] { "MAX(_time)" },
                        "_memberid=" + DatabaseUtils.sqlEscapeString(memberId), null, null);
                // As in getLatestLocation, the MAX row is always present, and an unknown member
                // falls through with mPoint left null.
                if(cursor != null && cursor.moveToFirst()) {
                    cursor_temp = databaseInterface.query("LOCATION",
                            null,
                            "_memberid="+DatabaseUtils.sqlEscapeString(memberId)+" and _time="+"'"+cursor.getString(0)+"'",
                            null, null);
                    if(cursor_temp != null && cursor_temp.moveToFirst()) {
                        double latitude = cursor_temp.getDouble(cursor_temp.getColumnIndex("_latitude"));
                        double longitude = cursor_temp.getDouble(cursor_temp.getColumnIndex("_longitude"));
                        if (LogWriter.isLoggable(Log.DEBUG)) {
                            LogWriter.log(Log.DEBUG, "History : " + "latitude : " + latitude + ", longitude : " + longitude);
                        }

                        mPoint = new LatLng(latitude, longitude);
                    }
                }
            }catch(Exception ex){
                // A database error leaves mPoint null, which callers cannot tell apart from having
                // no history.
                LogWriter.logException(ex);
            } finally{
                if(cursor_temp != null){
                    cursor_temp.close();
                }
                if(cursor!=null){
                    cursor.close();
                }
            }

        } else {
            // This branch sits outside any try, so a null or non-numeric latitude or longitude in
            // the quick location throws straight out to the caller.
            double latitude = Double.parseDouble(mLocationDetails.latitude);
            double longitude = Double.parseDouble(mLocationDetails.longitude);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "Quick : latitude :: " + latitude + ", longitude :: " + longitude);
            }
            mPoint = new LatLng(latitude, longitude);
        }
        return mPoint;
    }

    /**
     * Returns a full ten-field Location: a new object filled from the quick location when one
     * exists, otherwise built from the newest LOCATION row. Returns null when neither exists or
     * the query fails.
     */
    public synchronized static Location getLocationDetails(String memberId) {

        Location details = null;
        final Location quickLocation = GetQuickLocation.getQuickLocation(memberId);
        if(quickLocation != null) {
            // details
            details = new Location();
            details.latitude = quickLocation.latitude;
            details.longitude = quickLocation.longitude;
            details.accuracy = quickLocation.accuracy;
            details.speed = quickLocation.speed;
            details.battery = quickLocation.battery;
            details.time = quickLocation.time;
            details.isCharging = quickLocation.isCharging;
            details.familyId = quickLocation.familyId;
            details.memberId = quickLocation.memberId;
            details.count = quickLocation.count;
        } else {
            final DatabaseInterface databaseInterface = DatabaseInterface.getInstance();
            Cursor main_cursor = null;
            Cursor cursor = null;
            try{
                main_cursor = databaseInterface.query("LOCATION", new String[] { "MAX(_time)" },
                                "_memberid=" + DatabaseUtils.sqlEscapeString(memberId),
                                null, null);
                if(main_cursor != null && main_cursor.moveToFirst())
                {
                    cursor = databaseInterface.query("LOCATION", null,
                            "_memberid="+DatabaseUtils.sqlEscapeString(memberId)+" and _time="+"'"+main_cursor.getString(0)+"'",
                            null, null);

                    if(cursor != null && cursor.moveToFirst()) {
                        // Values are read as text here, so they keep their stored form, unlike
                        // getLatestLocation, which passes coordinates through double.
                        String latitude = cursor.getString(cursor.getColumnIndex("_latitude"));
                        String longitude = cursor.getString(cursor.getColumnIndex("_longitude"));
                        if (LogWriter.isLoggable(Log.DEBUG)) {
                            LogWriter.log(Log.DEBUG, "History : " + "latitude : " + latitude + ", longitude : " + longitude);
                        }

                        String accuracy = cursor.getString(cursor.getColumnIndex("_accuracy"));
                        String speed = cursor.getString(cursor.getColumnIndex("_speed"));
                        String battery = cursor.getString(cursor.getColumnIndex("_battery"));
                        String is_charging = cursor.getString(cursor.getColumnIndex("_ischarging"));
                        String time = cursor.getString(cursor.getColumnIndex("_time"));
                        String member_id = cursor.getString(cursor.getColumnIndex("_memberid"));
                        String family_id = cursor.getString(cursor.getColumnIndex("_familyid"));
                        // _cnt is stored by fetchLocations from the server's count field and is
                        // handed back unchanged as count.
                        String cnt = cursor.getString(cursor.getColumnIndex("_cnt"));

                        details = new Location();
                        details.latitude = latitude;
                        details.longitude = longitude;
                        details.accuracy = accuracy;
                        details.speed = speed;
                        details.battery = battery;
                        details.time = time;
                        details.isCharging = is_charging;
                        details.familyId = family_id;
                        details.memberId = member_id;
                        details.count = cnt;
                    }
                }
            }catch(Exception ex){
                // On error details stays null, and both cursors are still closed below.
                LogWriter.logException(ex);
            } finally{
                if(cursor!=null){
                    cursor.close();
                }
                if(main_cursor!=null){
                    main_cursor.close();
                }
            }
        }

        return details;
    }

    /**
     * Gives the time of the member's newest fix, either as raw epoch milliseconds when format_req
     * is "millisecond" or as display text. Any other format_req gets display text, and a null one
     * throws. With no data latestTime stays 0, so the result is "0" or the epoch date in the
     * device time zone.
     */
    public static String formatLocationTime(String memberId, String format_req){
        String formatedTime = "";
        Cursor cursor = null;
        long latestTime = 0;
        final Location quickLocation = GetQuickLocation.getQuickLocation(memberId);
        if(quickLocation != null) {
            // parseLong is outside the try, so a quick location with a null or non-numeric time
            // throws to the caller.
            latestTime = Long.parseLong(quickLocation.time);
        } else {
            final DatabaseInterface databaseInterface = DatabaseInterface.getInstance();
            String selection = "(_memberid=" + DatabaseUtils.sqlEscapeString(memberId) + ")";
            // LIMIT is carried inside the order clause, so the query yields at most the single
            // newest row and the loop below runs once.
            String sortOrder = "_time DESC limit 1";
            try{
                cursor = databaseInterface.query("LOCATION", new String[] {"_time"}, selection, null, sortOrder);
                if(cursor != null && cursor.moveToFirst()) {
                    do{
                        String loc_time = cursor.getString(cursor.getColumnIndex("_time"));
                        // A stored time that is not a number throws here and is caught below,
                        // leaving latestTime at 0.
                        latestTime = Long.valueOf(loc_time);
                    } while(cursor.moveToNext());
                }
            }catch(Exception ex){
                LogWriter.logException(ex);
            } finally{
                if(cursor!=null){
                    cursor.close();
                }
            }
        }
        if(format_req.equals("millisecond")){
            formatedTime = String.valueOf(latestTime);
        }
        else{
            Date date_temp = new Date(latestTime);
            String HH_Format = "hh:mm a";
            SimpleDateFormat simpleDateFormat = null;
            simpleDateFormat = new SimpleDateFormat(HH_Format, Locale.US);
            String com_format = "dd MMM";
            SimpleDateFormat simple_com_Format = new SimpleDateFormat(com_format, Locale.US);
            String format = simple_com_Format.format(date_temp);
            long currentTime = System.currentTimeMillis();
            // Today's midnight is built by formatting today's date in the device time zone and
            // then parsing it back with 00:00:00 appended.
            String todays_fulldate = new SimpleDateFormat("dd MMMM yyyy", Locale.US).format(currentTime);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "formatedDate : " + format + ", todayDate : " + todays_fulldate);
            }
            todays_fulldate = todays_fulldate+" 00:00:00";
            // "hh" is the 12-hour field and no AM/PM marker is given, so "00" parses leniently as
            // hour 0 in the morning, which is midnight.
            SimpleDateFormat parseFormat = new SimpleDateFormat("dd MMMM yyyy hh:mm:ss", Locale.US);
            Date parseDate = null;
            try {
                parseDate = parseFormat.parse(todays_fulldate);
            } catch (ParseException ex) {
            }
            // Locations from today show the time of day, older ones the date
            if(latestTime >= parseDate.getTime()){
                // The >= comparison counts a fix stamped exactly at midnight as today's. A fix
                // from this morning at 09:05 gives "09:05 AM", while one from any earlier day
                // gives the day and short month.
                formatedTime = simpleDateFormat.format(date_temp);
            }
            else{
                formatedTime = simple_com_Format.format(date_temp);
            }

        }
        return formatedTime;
    }


    /**
     * Returns, as a string of epoch milliseconds, the newest stored _time for the member. When
     * nothing is stored it uses a fallback: the quick location's time minus 10 ms, but never later
     * than six hours ago. With payment type 1, the result is also raised to at least the start of
     * the alert history window. The result starts as "0" and is returned as is if the query fails
     * before it is set.
     */
    public static String getLastReceivedTime (String memberId) {
        String result_time = "0";
        final DatabaseInterface databaseInterface = DatabaseInterface.getInstance();
        Cursor cursor = null;
        try{
            cursor = databaseInterface.query("LOCATION",
                    new String[] { "MAX(_time)" },
                    "_memberid=" + DatabaseUtils.sqlEscapeString(memberId), null, null);
            if(cursor!=null && cursor.moveToFirst()){
                result_time = cursor.getString(0);
                if(LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "lastReceivedTime before : " + result_time + " for uuid : " + memberId);
                }
                if(TextUtils.isEmpty(result_time)) {
                    final Location location = GetQuickLocation.getQuickLocation(memberId);
                    if(location != null){
                        // Subtracting 10 ms puts the value just before the quick location's own
                        // time.
                        result_time = String.valueOf(Long.valueOf(location.time) - 10L);
                    }
                    // Look back at most six hours when nothing is stored yet
                    long six_hours_before_time = System.currentTimeMillis() - 21600000L;
                    // The result is the earlier of the two values: with six-hours-ago as T, a
                    // quick time of T plus one hour gives T, while a quick time of T minus two
                    // hours gives that time minus 10 ms. The clamp is skipped whenever the table
                    // already held a time.
                    if(TextUtils.isEmpty(result_time) || Long.valueOf(result_time) > six_hours_before_time) {
                        result_time = String.valueOf(six_hours_before_time);
                    }
                    if(LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "lastReceivedTime : " + result_time);
                    }
                }
                // This check runs whether or not the table held a time; a missing or non-numeric
                // config value throws and is caught by the outer handler.
                int paymentTypeFp = Integer.parseInt(Config.getPrefString("paymenttypefp"));
                if(paymentTypeFp == 1) {
                    DateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
                    Date date = new Date();
                    String today_date = formatter.format(date);
                    String date_with_time = today_date + " " + "00:00:00";
                    SimpleDateFormat formate = new SimpleDateFormat("dd MMMM yyyy hh:mm:ss", Locale.US);
                    try {
                        Date date_s = formate.parse(date_with_time);
                        String alertHistoryFPStr = Config.getString2("alerthistoryfp");
                        // The window covers today plus alertHistoryFP earlier days. With
                        // alerthistoryfp "3", alertHistoryFP is 2 and the window opens at midnight
                        // two days ago.
                        int alertHistoryFP = Integer.parseInt(alertHistoryFPStr) - 1;
                        // 86400000L is one day in milliseconds and makes the product long, so
                        // large day counts cannot overflow int.
                        long totalHistoryDayMillis = date_s.getTime() - (alertHistoryFP * 86400000L);
                        if(LogWriter.isLoggable(Log.DEBUG)) {
                            LogWriter.log(Log.DEBUG, "lastReceivedTime : " + result_time);
                        }
                        // The result is raised to the window start only if it is older, so a
                        // recent time stays as it is.
                        if(totalHistoryDayMillis > Long.valueOf(result_time)){
                            result_time = String.valueOf(totalHistoryDayMillis);
                            if(LogWriter.isLoggable(Log.DEBUG)) {
                                LogWriter.log(Log.DEBUG, "lastReceivedTime < totalHistoryDayMillis : (" + totalHistoryDayMillis + "). So this is new lastReceivedTime");
                            }
                        } else{
                            if(LogWriter.isLoggable(Log.DEBUG)) {
                                LogWriter.log(Log.DEBUG, "lastReceivedTime > totalHistoryDayMillis : (" + totalHistoryDayMillis + ").");
                            }
                        }
                    } catch (ParseException e) {}
                }
            }
        }catch (Exception ex) {
            // An error here returns whatever result_time held at that moment.
            LogWriter.logException(ex);
        } finally{
            if(cursor!=null){
                cursor.close();
            }
        }
        if(LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "uuid : " + memberId + ", lastReceivedTime : " + result_time);
        }
        return result_time;
    }

    /**
     * The GetFamilyMembers class monitor is reentrant, so the recursive call below re-enters it
     * from the same thread without blocking. It returns the HTTP-derived code, with -1 for an
     * exception or a null body.
     */
    public static int fetchLocations() {

        synchronized (GetFamilyMembers.class) {
            int httpUrlResponseCode = -1;
            // When authorization fails, its code is returned at once, skipping the request, the
            // lastLocationsIdFP stamp and the UI message at the end.
            if(!Authorize.isAuthenticated()){
                boolean isBroadCast = false;
                Authorize authorize = new Authorize();
                httpUrlResponseCode = authorize.requestAuthorization(isBroadCast);
                if(httpUrlResponseCode != 200){
                    if (LogWriter.isLoggable(Log.ERROR)) {
                        LogWriter.log(Log.ERROR, "this cilent is not authenitcated...can not send Request");
                    }
                    return httpUrlResponseCode;
                }
            }
            HttpURLConnection mHttpUrlConnection = null;
            try {
                GetLocationsRequest mGetLocationsRequest = new GetLocationsRequest();
                mGetLocationsRequest.authId = Config.getString2("authid");
                // The batch size of 50 must match the full-page check further down, which decides
                // whether to ask again.
                mGetLocationsRequest.memberCount=String.valueOf(50);
                String getLocationRequest = mGetLocationsRequest.toJson();
                if(LogWriter.isLoggable(Log.INFO)) {
                    String getLocationsUrl = "https://api.locator.example/api/location/";
                    LogWriter.log(Log.DEBUG, "GetLocationsRequest url : "+getLocationsUrl);
                    LogWriter.log(Log.DEBUG, "GetLocations memberCount : "+mGetLocationsRequest.memberCount);
                }
                // The fixed endpoint goes through URLUtils.serverUrl before the connection is
                // opened.
                mHttpUrlConnection = (HttpURLConnection) (new URL(URLUtils.serverUrl("https://api.locator.example/api/location/"))).openConnection();
                mHttpUrlConnection.setRequestMethod("POST");
                mHttpUrlConnection.setDoOutput(true);
                mHttpUrlConnection.setUseCaches(false);
                mHttpUrlConnection.setRequestProperty("Content-Type", "application/json");
                mHttpUrlConnection.setRequestProperty("Accept","application/json");
                // The JSON body is sent through Helper.sendHttpRequest; a null return is handled
                // as a missing response below.
                String httpResponse = Helper.sendHttpRequest(mHttpUrlConnection, getLocationRequest);
                if(LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Get Locations response :: "+httpResponse);
                }
                if(httpResponse != null){
                    // The code used from here on comes from buildErrorResponse, which is given
                    // both the HTTP status and the body, not from the status alone.
                    httpUrlResponseCode = (int)net.zaldavik.android.monitor.util.Helper.buildErrorResponse(mHttpUrlConnection.getResponseCode(), httpResponse).responseCode;
                    if(LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "httpUrlResponseCode : " + httpUrlResponseCode);
                    }
                    if(httpUrlResponseCode == 200) {
                        GetLocationsResponse mGetLocations = new GetLocationsResponse();
                        mGetLocations.parseLocations(httpResponse);
                        final DatabaseInterface databaseInterface = DatabaseInterface.getInstance();
                        if(LogWriter.isLoggable(Log.INFO)) {
                            LogWriter.log(Log.DEBUG, "mGetLocations size : "+mGetLocations.locations.size());
                        }
                        boolean isAnyLocationInserted = false;
                        for(int i=0;i<mGetLocations.locations.size();i++) {
                            Location mLocation = mGetLocations.locations.get(i);
                            if(LogWriter.isLoggable(Log.INFO)) {
                                if(mLocation != null) {
                                    // A time that is not a number throws, which ends the loop and
                                    // makes the call return -1; rows inserted earlier in the loop
                                    // stay in the table.
                                    boolean isPerfectEntry = Long.parseLong(mLocation.time) <= System.currentTimeMillis();
                                    LogWriter.log(Log.DEBUG, "isPerfectEntry : " + (isPerfectEntry) + " , locationTime : " + mLocation.time + " , currentTime : " +System.currentTimeMillis());
                                }
                            }
                            // Locations stamped in the future are skipped
                            if(mLocation != null && Long.parseLong(mLocation.time) <= System.currentTimeMillis()) {
                                // Inserting into DB
                                ContentValues locationSaveData = new ContentValues();
                                locationSaveData.put("_time", mLocation.time);
                                locationSaveData.put("_longitude", mLocation.longitude);
                                locationSaveData.put("_latitude", mLocation.latitude);
                                // The fixed values for altitude, type, alert type, geofence type
                                // and place id are written the same for every fetched row.
                                locationSaveData.put("_altitude", "");
                                locationSaveData.put("_accuracy", mLocation.accuracy);
                                locationSaveData.put("_battery", mLocation.battery);
                                locationSaveData.put("_ischarging", mLocation.isCharging);
                                locationSaveData.put("_speed", mLocation.speed);
                                locationSaveData.put("_memberid", mLocation.memberId);
                                locationSaveData.put("_cnt", mLocation.count);
                                locationSaveData.put("_type", 0);
                                locationSaveData.put("_alerttype", 3);
                                locationSaveData.put("_geofencetype", 3);
                                locationSaveData.put("_placeid", 0);
                                locationSaveData.put("_familyid", mLocation.familyId);
                                // Each row is inserted as it is read, with no transaction around
                                // the loop.
                                databaseInterface.insertOrThrow("LOCATION",locationSaveData);
                                isAnyLocationInserted = true;
                            }
                        }
                        if(LogWriter.isLoggable(Log.INFO)) {
                            LogWriter.log(Log.DEBUG, "isAnyLocationInserted : " + isAnyLocationInserted);
                        }
                        // A full page may mean more locations are waiting on the server
                        if(isAnyLocationInserted && mGetLocations.locations.size() >= 50){
                            // The nested call's return code is ignored, so this call still reports
                            // 200. Each full batch adds one level of recursion, and the deepest
                            // level prunes and notifies first.
                            fetchLocations();
                        }
                        // 2592000000 ms is 30 days of 86400000 ms each.
                        long timeAgoMonth = System.currentTimeMillis()-2592000000L;
                        if(LogWriter.isLoggable(Log.DEBUG)) {
                            LogWriter.log(Log.DEBUG, "timeAgoMonth : " + timeAgoMonth);
                        }
                        // The delete applies to every member, not only those in this batch, and
                        // compares _time with the cutoff written as a quoted literal.
                        String delete_selection = "_time<=" + "'" + timeAgoMonth + "'";
                        databaseInterface.deleteRows("LOCATION", null, delete_selection);
                    } else {
                        // Codes other than 200 go to handleErrorCode with an empty message, and
                        // nothing is inserted or pruned.
                        net.zaldavik.android.monitor.util.Helper.handleErrorCode(httpUrlResponseCode, "");
                        if (LogWriter.isLoggable(Log.ERROR)) {
                            LogWriter.log(Log.DEBUG, "Error : " + httpUrlResponseCode);
                        }
                    }
                }
                else{
                    if (LogWriter.isLoggable(Log.ERROR)) {
                        LogWriter.log(Log.DEBUG, "null http response");
                    }
                }
            } catch(Exception ex) {
                if (LogWriter.isLoggable(Log.ERROR)) {
                    LogWriter.logException(ex);
                }
                LogWriter.stackTraceToString(ex);
                // Any exception, even one after a 200 response, makes the call return -1.
                httpUrlResponseCode = -1;
            }
            // The stamp is written after every attempt that got past authorization, whether it
            // succeeded or not.
            Config.setLong("lastLocationsIdFP", System.currentTimeMillis());
            // The interval is read here only to be logged; a non-numeric value throws
            // NumberFormatException, because this line sits outside the try.
            int getLocationInterval = Integer.parseInt(Config.getString2("getlocationreqtimefp"));
            if(LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "getLocationInterval : " + getLocationInterval);
            }
            // Message code 1 is posted only while the receiver's handler is set and HomeFragment
            // is in the foreground.
            if (SmsBroadcastReceiver.handler != null && HomeFragment.isForeground) {
                Handler handler = SmsBroadcastReceiver.handler;
                handler.sendMessage(Message.obtain(handler, 1, null));
            }
            return httpUrlResponseCode;
        }
    }
}
