/*
 * Shows the details of one alert for a family member and lets the user step through that member's
 * other alerts with the up and down menu items or a horizontal fling. onCreate reads the alert
 * type, alert id, member id and speed type from the intent, loads the ids of the matching rows
 * (location records, or SMSHISTORY speed or place alerts) into alertIds, and sets currentPosition
 * to the opened alert's index. The map callback and each navigation step call updateAlertView,
 * which reads the row at currentPosition, fills the text views and redraws the marker and circle.
 * For location alerts it also starts CityAsyncTask, which looks up the address in the ADDRESS
 * cache table or the Geocoder and then hides the menu items at the list ends.
 */
package net.zaldavik.android;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.HelperNew;
import net.zaldavik.android.workers.GetLocationWorker;

/**
 * Location Alert Detailed Information Activity. App will display user related information when user tap on alert.
 */

public class AlertInfoActivityNew extends BaseAppCompatActivity {

    /**
     * Members Storing frequently used Constants and variables.
     */
    public DatabaseInterface database = null;
    /**
     * Set only in the onMapReady callback, so it is null until the map fragment has delivered its
     * map.
     */
    public GoogleMap map;
    /**
     * Checked by updateAlertView before any drawing, so a call made before the map exists fills
     * only the text views.
     */
    public boolean mapReady = false;
    /**
     * Replaced by the ALERT_TYPE extra when the intent carries extras; any value other than
     * "location" takes the SMSHISTORY path in onCreate.
     */
    public String alertType = "location";
    /**
     * Coordinates of the alert on screen, written by updateAlertView and copied by each new
     * CityAsyncTask when it is created.
     */
    public double longitude;
    public double latitude;
    /**
     * alertId is the row the intent opened; alertTime and placeId hold the _time or time and
     * _placeid columns of the row now displayed.
     */
    public long alertId, alertTime, placeId;
    /**
     * memberUuid comes from the intent and filters the queries; the other fields are filled from
     * the SMSHISTORY row in the non-location path and keep their previous values when a lookup
     * returns no row.
     */
    public String memberNumber, messageText, messageType, memberUuid, speedType;

    /**
     * Assigned in the location branch of updateAlertView and written by
     * CityAsyncTask.onPostExecute once the address is resolved.
     */
    public TextView addressView;
    /**
     * Kept from onCreateOptionsMenu so onPostExecute can hide the up item at the first alert and
     * the down item at the last.
     */
    public MenuItem previousItem;
    public MenuItem nextItem;

    /**
     * The detector turns the raw touch events passed on by touchListener into onFling calls on
     * MyGestureDetector.
     */
    public GestureDetectorCompat gestureDetector;
    public View.OnTouchListener touchListener;

    /**
     * Row ids as strings, in the order the cursor returned them; left null when the query returns
     * no rows or throws. currentPosition indexes this array and alertCount holds its length.
     */
    public String[] alertIds;
    public int currentPosition = 0;
    public int alertCount = 0;

    /**
     * Processing Location Alert Detailed Information Activity on Creating.
     */
    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_alert_info);

        // Below API level M the status bar keeps the theme's colours; from M on it is painted
        // white with dark icons so they stay readable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            WindowInsetsControllerCompat controllerCompat = new WindowInsetsControllerCompat(window, decorView);

            controllerCompat.setAppearanceLightStatusBars(true);

            window.setStatusBarColor(getResources().getColor(R.color.white));
        }

        MaterialToolbar toolbar = findViewById(R.id.topAppBar);

        // White toolbar background whose two bottom corners are rounded with a 40 pixel radius.
        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable();
        shapeDrawable.setTint(getResources().getColor(R.color.white));

        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_24));
        shapeDrawable.setShapeAppearanceModel(
                shapeDrawable.getShapeAppearanceModel()
                        .toBuilder()
                        .setBottomRightCorner(CornerFamily.ROUNDED, 40f)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, 40f)
                        .build());

        toolbar.setBackground(shapeDrawable);

        // Must come before the getSupportActionBar calls, which return the action bar only once a
        // toolbar has been installed.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        // Without extras the fields keep their defaults: type "location", alertId 0 and a null
        // member id.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            alertType = extras.getString("ALERT_TYPE");
            alertId = extras.getLong("ALERT_ID");
            memberUuid = extras.getString("MEMBER_UUID");
            speedType = extras.getString("SPEED_TYPE");


        }

        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "AlertDetials id : " + alertId);
        }
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "intentString type : " + alertType);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        SupportMapFragment supportMapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);

        // updateAlertView is called only from this callback and from navigation, so the details
        // are first filled when the map is available and the marker can be drawn along with the
        // text.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                mapReady = true;
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "GoogleMap is ready...");
                }
                map.getUiSettings().setZoomControlsEnabled(true);
                // The map type comes from the key_map_type preference and is applied before the
                // first drawing.
                int i = ChildSettingPreference.getIntPref(AlertInfoActivityNew.this, 1, "key_map_type");
                map.setMapType(i);
                updateAlertView();
            }
        });

        gestureDetector = new GestureDetectorCompat(this, new MyGestureDetector());
        // Returning true consumes every event, including the down event, so the rest of the
        // gesture keeps reaching the detector and a fling can be recognised.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "onTouch");

                }

                gestureDetector.onTouchEvent(event);
                return true;
            }
        };

        // All queries in this class, including those run by CityAsyncTask, go through this one
        // DatabaseInterface instance.
        database = DatabaseInterface.getInstance();

        Cursor cursor = null;
        int count = 0;
        // Location alerts: every location row of the member, with the member id wrapped by
        // sqlEscapeString so any quotes in it are doubled.
        if (alertType.equals("location")) {

            try {
                cursor = database.queryLocation(null, "_memberid=" + DatabaseUtils.sqlEscapeString(memberUuid) + " ");

                // An empty result makes moveToFirst return false, so alertIds stays null and
                // alertCount stays 0, which disables both navigation directions.
                if (cursor != null && cursor.moveToFirst()) {

                    alertCount = cursor.getCount();
                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "cursor value : " + alertCount);
                    }

                    alertIds = new String[alertCount];

                    do {
                        // Ids are stored as strings so that the List lookups below can compare
                        // them with String.valueOf(alertId).
                        alertIds[count++] = String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                LogWriter.logException(e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // Finds the opened alert in the list; for alertIds {"5", "9", "12"} and alertId 9 the
            // position is 1. An id that is not present leaves currentPosition at 0.
            if (alertIds != null) {
                if (Arrays.asList(alertIds).contains(String.valueOf(alertId))) {

                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "positionOfID : " + Arrays.asList(alertIds).indexOf(String.valueOf(alertId)));
                    }

                    currentPosition = Arrays.asList(alertIds).indexOf(String.valueOf(alertId));
                }
            }

        } else {


            // Builds an OR clause over the address field of each family place; two places A and B
            // give "_placeid='A' or _placeid='B' ". With no places the clause stays empty and is
            // left out of the query.
            ArrayList<Place> places = GetPlaces.getPlaces(Config.getFamilyId());
            String whereClause = "";

            if (places != null) {

                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "places size : " + places.size());
                }

                for (int i = 0; i < places.size(); i++) {
                    String placeId = places.get(i).address;

                    if (i == 0) {
                        whereClause = "_placeid='" + placeId + "'";
                    } else {
                        whereClause = whereClause + " or _placeid='" + placeId
                                + "' ";
                    }
                }
            }

            try {

                // The speed type picks the query: "speed" selects the member's speed alerts, "in"
                // or "out" selects both arrival and departure alerts limited to the place clause,
                // and any other value leaves the cursor null. The family id is put into the SQL
                // text while the member id is passed as a bound argument.
                if (speedType.equals("speed")) {

                    cursor = database.query("SMSHISTORY", null, "_familyid=" + Config.getFamilyId() + " and "
                            + "_number=? and ( _msgtype='speed' )", new String[] { memberUuid }, null);

                } else if (speedType.equals("in") || speedType.equals("out")) {

                    cursor = database.query("SMSHISTORY", null, "_familyid=" + Config.getFamilyId() + " and "
                            + "_number=? and ( _msgtype='in' or _msgtype"
                            + "='out' )" + (whereClause.isEmpty() ? "" : " and (" + whereClause + ")"), new String[] { memberUuid }, null);

                }

                // Collects the ids in the same way as the location branch; count is still 0 here
                // because only one branch runs.
                if (cursor != null && cursor.moveToFirst()) {

                    alertCount = cursor.getCount();
                    alertIds = new String[alertCount];

                    do {
                        alertIds[count++] = String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                LogWriter.logException(e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // Same position lookup as in the location branch, against the SMSHISTORY ids.
            if (alertIds != null) {
                if (Arrays.asList(alertIds).contains(String.valueOf(alertId))) {

                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "positionOfID : " + Arrays.asList(alertIds).indexOf(String.valueOf(alertId)));
                    }

                    currentPosition = Arrays.asList(alertIds).indexOf(String.valueOf(alertId));
                }
            }
        }
    }

    /**
     * Inflate the menu for UP and Down.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alert_information_menu, menu);

        // The items are looked up here because their visibility is changed later, after each
        // address lookup finishes.
        previousItem = menu.findItem(R.id.menu_up);
        nextItem = menu.findItem(R.id.menu_down);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handling all the actions.
     *
     * @param item as action.
     * @return always true.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // Up moves to the previous alert and down to the next, both kept within 0 to alertCount -
        // 1; at either end the tap does nothing and the view is not redrawn.
        switch (item.getItemId()) {
            case android.R.id.home:

                onBackPressed();
                break;

            case R.id.menu_up:

                if (currentPosition > 0) {
                    --currentPosition;
                    updateAlertView();
                }
                break;
            case R.id.menu_down:


                if (currentPosition < alertCount - 1) {
                    ++currentPosition;
                    updateAlertView();
                }
                break;

            default:
                break;

        }

        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    /**
     * Processing Location Alert Detailed Information Activity on On Stop.
     */
    @Override
    public final void onStop() {
        // Closes the shared DatabaseInterface each time the activity stops.
        super.onStop();

        if (database != null) {
            database.close();
        }
    }


    @Override
    public final void onBackPressed() {
        // The custom transition replaces the default exit animation and must follow
        // super.onBackPressed, which starts finishing the activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    /**
     * Updating Member's location on Map and displaying location history details.
     */
    public final void updateAlertView() {


        // Both layouts get the touch listener on every update, so flings work on whichever one is
        // visible.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_event);
        linearLayout.setOnTouchListener(touchListener);

        LinearLayout alertView = (LinearLayout) findViewById(R.id.ll_alert);
        alertView.setOnTouchListener(touchListener);

        // Location alerts show the event layout and hide the alert card; the other path does the
        // reverse.
        if (alertType.equalsIgnoreCase("location")) {

            alertView.setVisibility(View.GONE);

            TextView speedTextView = (TextView) findViewById(R.id.tv_speed);
            TextView stateTextView = (TextView) findViewById(R.id.tv_state);
            TextView batteryTextView = (TextView) findViewById(R.id.tv_battery);
            TextView rangeTextView = (TextView) findViewById(R.id.tv_range);
            TextView timeTextView = (TextView) findViewById(R.id.tv_time);
            addressView = (TextView) findViewById(R.id.tvAddress);

            Cursor locationCursor = null;

            try {
                // The bounds check leaves locationCursor null when there is no valid position, and
                // then nothing on screen changes.
                if (alertIds != null && currentPosition >= 0 && currentPosition < alertIds.length) {

                    Long alertID = Long.valueOf(alertIds[currentPosition]);
                    locationCursor = database.queryLocation(null, "_id = " + alertID);
                }

                if (locationCursor != null) {

                    // The _id query returns at most one row, so only the first row is read.
                    locationCursor.moveToFirst();
                    placeId = locationCursor.getLong(locationCursor
                            .getColumnIndex("_placeid"));
                    String speed = locationCursor.getString(locationCursor
                            .getColumnIndex("_speed"));
                    String battery = locationCursor.getString(locationCursor
                            .getColumnIndex("_battery"));
                    String isCharging = locationCursor.getString(locationCursor
                            .getColumnIndex("_ischarging"));
                    String cellTower = locationCursor.getString(locationCursor
                            .getColumnIndex("_cellulartower"));
                    String range = locationCursor.getString(locationCursor
                            .getColumnIndex("_accuracy"));
                    alertTime = locationCursor.getLong(locationCursor
                            .getColumnIndex("_time"));
                    longitude = locationCursor.getDouble(locationCursor
                            .getColumnIndex("_longitude"));
                    latitude = locationCursor.getDouble(locationCursor
                            .getColumnIndex("_latitude"));
                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.logDebug("AlertDetials :  placeID : " + placeId + ", speed " + speed + ", battery : "
                                + battery + ", isCharging : " + isCharging + ", cellTower : " + cellTower + ", range : "
                                + range + ", time : " + alertTime + ", longitude  :" + longitude + ", latitude : "
                                + latitude);
                    }
                    String stateText;
                    // "1" shows as "on" and any other value as "off".
                    if (isCharging.equals("1")) {
                        stateText = "on";
                    } else {
                        stateText = "off";
                    }

                    if (!TextUtils.isEmpty(battery)) {
                        try {
                            int intBattery = Integer.parseInt(battery);

                        } catch (Exception e) {
                        }
                    }

                    // alertTime is in epoch milliseconds, as Date expects.
                    Date date = new Date(alertTime);

                    // The long pattern shows the day name, 12-hour time with AM or PM, then month,
                    // day and year; the short one, used as the marker title, has only the time.
                    // Locale.US keeps the day and month names in English.
                    SimpleDateFormat formater = new SimpleDateFormat("E hh:mm a - MMM dd, yyyy", Locale.US);
                    SimpleDateFormat timeFormater = new SimpleDateFormat("hh:mm a", Locale.US);

                    String formatedLastLocationTime = formater.format(date);
                    String formatedTime = timeFormater.format(date);
                    // A speed unit preference of 1 converts km/h to miles per hour by dividing by
                    // 1.6 and truncating, so "80" shows as "50 mile/h"; any other value shows the
                    // stored km/h text.
                    if (ChildSettingPreference.getIntPref(FamilyContant.getContext(), 0,
                            "key_speed_unit") == 1) {
                        speedTextView.setText(String.valueOf((int) (Double.valueOf(speed) / 1.6)) + " mile/h");
                    } else {
                        speedTextView.setText(speed + " km/h");
                    }

                    batteryTextView.setText(battery + "%");
                    stateTextView.setText(stateText);
                    // The accuracy is shown in whole metres by truncation, so "23.7" becomes "23".
                    rangeTextView.setText(String.valueOf((int) (Double.valueOf(range) / 1)) + " " + getString(R.string.meter));
                    timeTextView.setText(formatedLastLocationTime);


                    // Clearing first removes the previous alert's marker and circle; the circle
                    // radius is the accuracy in metres.
                    if (mapReady) {
                        View view = HelperNew.createMarkerView(this, memberNumber);

                        LatLng latLng = new LatLng(latitude, longitude);
                        map.clear();
                        Marker marker = map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .title(formatedTime)
                                .icon(BitmapDescriptorFactory.fromBitmap(HelperNew.createBitmapFromView(this, view))));

                        marker.showInfoWindow();
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 14f);
                        map.moveCamera(cameraUpdate);

                        map.addCircle(new CircleOptions()
                                .center(latLng)
                                .radius(Double.valueOf(range))
                                .strokeColor(getResources().getColor(R.color.lavender_mist))
                                .strokeWidth(2f)
                                .fillColor(0x668FBAF3));

                        // The camera first jumps to zoom 14 and then animates over 2000 ms to a
                        // zoom chosen by accuracy: 10 from 10000 m, 12 above 1000 m, otherwise 16.
                        // For 1500 m it ends at 12, and for exactly 1000 m at 16.
                        if (Double.valueOf(range) >= 10000) {

                            map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);

                        } else if (Double.valueOf(range) > 1000) {
                            map.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);

                        } else {

                            map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
                        }

                    }

                    // A new task is started for each update; it copies the coordinates just read,
                    // so later navigation does not change the location it looks up.
                    AlertInfoActivityNew.CityAsyncTask cityAsyncTask = new AlertInfoActivityNew.CityAsyncTask();
                    cityAsyncTask.execute();
                }
            } catch (Exception e) {
                LogWriter.logException(e);
            } finally {

                if (locationCursor != null) {
                    locationCursor.close();
                }
            }

        } else {

            // Place and speed alerts show the alert card and hide the event layout.
            linearLayout.setVisibility(View.GONE);

            // No valid position means nothing to show, so the card keeps its previous contents.
            if (alertIds == null || currentPosition < 0 || currentPosition >= alertIds.length) {
                return;
            }

            Cursor cursor = null;

            try {

                String[] projection = { "_id", "_number", "time",
                        "_text", "_type", "_msgtype",
                        "_placeid" };

                String selection = "_id=" + Long.valueOf(alertIds[currentPosition]);

                cursor = database.query("SMSHISTORY", projection, selection, null, null);

                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.logDebug("Cursor : " + cursor);
                // The _id selection normally matches one row; if several match, the loop leaves
                // the last row's values in the fields.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        memberNumber = cursor.getString(cursor.getColumnIndex("_number"));
                        alertTime = cursor.getLong(cursor.getColumnIndex("time"));
                        messageText = cursor.getString(cursor.getColumnIndex("_text"));
                        messageType = cursor.getString(cursor.getColumnIndex("_msgtype"));
                        placeId = cursor.getLong(cursor.getColumnIndex("_placeid"));

                        if (LogWriter.isLoggable(Log.DEBUG)) {
                            LogWriter.logDebug("uuid : " + memberNumber + ", time : " + alertTime + ", msg : "
                                    + messageText + ", alertType : " + messageType + ", placeID : " + placeId);
                        }
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                LogWriter.logException(e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // If the query found no row, the previous alert's time and text are used here.
            Date date = new Date(alertTime);
            SimpleDateFormat formater = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);
            SimpleDateFormat timeFormater = new SimpleDateFormat("hh:mm a", Locale.US);
            String formatedTime = timeFormater.format(date);
            String formatedLastLocationTime = formater.format(date);

            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.logDebug("formated time :: " + formatedLastLocationTime);
            }

            TextView timeTextView = (TextView) findViewById(R.id.tv_alert_date);
            timeTextView.setText(formatedLastLocationTime);

            TextView placeTextView = (TextView) findViewById(R.id.tv_place);

            Place place = null;

            // Arrival and departure alerts show the name of their place; the place id is passed to
            // findPlace as a string.
            if (messageType.equalsIgnoreCase("in")
                    || messageType.equalsIgnoreCase("out")) {

                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.logDebug("placeId :: " + placeId);
                }

                place = GetPlaces.findPlace(String.valueOf(placeId), Config.getFamilyId());

                if (place != null) {
                    String placeName = place.getName();

                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.logDebug("placename :: " + placeName);
                    }

                    placeTextView.setText(placeName);
                }
            } else if (messageType.equalsIgnoreCase("speed")) {

                placeTextView.setText("Speed");

            }

            // A message of exactly four comma-separated parts is read as text, latitude, longitude
            // and accuracy; "Arrived,12.5,77.6,30" gives latitude 12.5, longitude 77.6 and a 30 m
            // circle.
            String[] locationInfo = messageText.split(",");
            double range;

            if (locationInfo.length == 4) {

                messageText = locationInfo[0];
                // When the place is known, the stored text is replaced by the localised arriving
                // or leaving phrase followed by the place name.
                if (place != null) {
                    if (messageType.equalsIgnoreCase("in")) {
                        messageText = getString(R.string.notification_arriving_at) + " " + place.getName();
                    } else if (messageType.equalsIgnoreCase("out")) {
                        messageText = getString(R.string.notification_leaving_at) + " " + place.getName();
                    }
                }
                latitude = Double.valueOf(locationInfo[1]);
                longitude = Double.valueOf(locationInfo[2]);
                range = Double.valueOf(locationInfo[3]);

                // Draws the member marker with a pink accuracy circle and centres on it at zoom
                // 15.
                if (mapReady) {

                    View view = HelperNew.createMarkerView(AlertInfoActivityNew.this, memberNumber);

                    LatLng latLng = new LatLng(latitude, longitude);
                    map.clear();
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(formatedTime)
                            .icon(BitmapDescriptorFactory.fromBitmap(HelperNew.createBitmapFromView(AlertInfoActivityNew.this, view))));

                    marker.showInfoWindow();
                    map.addCircle(new CircleOptions()
                            .center(latLng)
                            .radius(range)
                            .strokeColor(getResources().getColor(R.color.lavender_mist))
                            .strokeWidth(2f)
                            .fillColor(0x66F38FA5));

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15f);
                    map.moveCamera(cameraUpdate);
                }
            } else {

                // Without coordinates in the message, the location rows whose _time equals the
                // alert time are used; each match redraws the map, so the last row wins, and the
                // marker has the default icon.
                String[] projectionLocation = { "_latitude",
                        "_longitude", "_accuracy" };

                Cursor locationCursor = null;

                try {
                    locationCursor = database.queryLocation(projectionLocation,
                            "_time = " + alertTime);
                    if (locationCursor != null && locationCursor.moveToFirst()) {
                        do {

                            longitude = locationCursor.getDouble(locationCursor
                                    .getColumnIndex("_longitude"));
                            latitude = locationCursor.getDouble(locationCursor
                                    .getColumnIndex("_latitude"));
                            range = locationCursor.getDouble(locationCursor
                                    .getColumnIndex("_accuracy"));

                            if (mapReady) {

                                LatLng latLng = new LatLng(latitude, longitude);
                                map.clear();
                                map.addMarker(new MarkerOptions().position(latLng).title(formatedTime)).showInfoWindow();
                                map.addCircle(new CircleOptions()
                                        .center(latLng)
                                        .radius(range)
                                        .strokeColor(getResources().getColor(R.color.lavender_mist))
                                        .strokeWidth(2f)
                                        .fillColor(0x66F38FA5));

                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15f);
                                map.moveCamera(cameraUpdate);
                            }

                        } while (locationCursor.moveToNext());
                    }
                } catch (Exception e) {
                    LogWriter.logException(e);
                } finally {
                    if (locationCursor != null)
                        locationCursor.close();
                }
            }

            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.logDebug("Message :: " + messageText);
            }

            // Place alerts show the message text as it stands; speed alerts build a sentence from
            // the member name, the warning text and the speed.
            TextView alertTextView = (TextView) findViewById(R.id.tvEventLabel);

            if (messageType.equalsIgnoreCase("in")
                    || messageType.equalsIgnoreCase("out")) {
                alertTextView.setText(messageText);
            } else if (messageType.equalsIgnoreCase("speed")) {
                // Unlike the location view, this conversion is not truncated: "80" becomes "50.0"
                // mile/hour.
                if (ChildSettingPreference.getIntPref(FamilyContant.getContext(), 0,
                        "key_speed_unit") == 1) {
                    messageText = String.valueOf(Double.valueOf(messageText) / 1.6);

                    alertTextView.setText(GetFamilyMembers.getMemberName(memberNumber, Config.getFamilyId()) + " "
                            + getString(R.string.alert_detection_of_speed_warning) + messageText + " mile/hour");

                } else {
                    alertTextView.setText(GetFamilyMembers.getMemberName(memberNumber, Config.getFamilyId()) + " "
                            + getString(R.string.alert_detection_of_speed_warning) + messageText + " km/hour");
                }

            }

            // Despite the variable name, this view shows the member's name.
            TextView dateTextView = (TextView) findViewById(R.id.tv_member_name);
            dateTextView.setText(GetFamilyMembers.getMemberName(memberNumber, Config.getFamilyId()));

            ImageView userImageView = (ImageView) findViewById(R.id.iv_user_image);

            // Glide loads the member photo off the main thread and shows it with corners rounded
            // by 30 pixels.
            Glide.with(userImageView)
                    .asBitmap()
                    .transform(new RoundedCorners(30))
                    .load(GetFamilyMembers.getMemberPhoto(memberNumber, Config.getFamilyId()))
                    .into(userImageView);
            // Tapping the photo opens the member details screen, passing this member and the
            // coordinates that GetLocationWorker returns for the uuidFP setting, or 0 and 0 when
            // it has none.
            userImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    LatLng currentLatLng = GetLocationWorker.getLatLng(Config.getString2("uuidFP"));
                    double longitude = 0;
                    double latitude = 0;
                    if (currentLatLng != null) {
                        longitude = currentLatLng.longitude;
                        latitude = currentLatLng.latitude;
                    }
                    Intent memberInfo = new Intent(AlertInfoActivityNew.this, MemberInformationActivity.class);
                    memberInfo.putExtra("MEMBER_UUID", memberUuid);
                    memberInfo.putExtra("CURRENT_LNG", longitude);
                    memberInfo.putExtra("CURRENT_LAT", latitude);
                    startActivity(memberInfo);

                }
            });

            // The icon follows the message type; other types keep whatever image the view already
            // had.
            ImageView alertImage = (ImageView) findViewById(R.id.iv_alert_image);

            if (messageType.equalsIgnoreCase("in")) {

                // setImageResource Arrival small

                alertImage.setImageResource(R.drawable.ic_arrival_grey_32);

            } else if (messageType.equalsIgnoreCase("out")) {

                // setImageResource Departure small

                alertImage.setImageResource(R.drawable.ic_departure_grey_32);

            } else if (messageType.equalsIgnoreCase("speed")) {

                // setImageResource Speed small

                alertImage.setImageResource(R.drawable.ic_speed_grey_24);

            }

            // The place's own circle is added without clearing the map, so the alert's accuracy
            // circle and the place circle are shown together. The place radius must parse as a
            // whole number.
            if (place != null && (messageType.equalsIgnoreCase("in")
                    || messageType.equalsIgnoreCase("out"))) {

                double longitudeInteger = Double.parseDouble(place.getLongitude());
                double latitudeInteger = Double.parseDouble(place.getLatitude());
                Integer radius = Integer.parseInt(place.getRange());

                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.logDebug("place : longitude : " + longitudeInteger + " , latitude : " + latitudeInteger
                            + " , radius : " + radius);
                }

                if (mapReady) {

                    map.getUiSettings().setZoomGesturesEnabled(true);

                    LatLng latLng = new LatLng(latitudeInteger, longitudeInteger);
                    map.addCircle(new CircleOptions()
                            .center(latLng)
                            .radius(radius)
                            .strokeColor(getResources().getColor(R.color.lavender_mist))
                            .strokeWidth(2f)
                            .fillColor(0x668FBAF3));
                }
            }
        }
    }


    /**
     * A fling of more than 10 pixels at more than 10 pixels per second moves the list: right to
     * left shows the previous alert and left to right the next one. For a fling from x 300 to x
     * 100, deltaX is 200 and the previous alert is shown.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {


            LogWriter.log(Log.DEBUG, "onFling");

            float deltaX;
            float velocity;

            try {

                deltaX = event1.getX() - event2.getX();
                velocity = Math.abs(velocityX);

                if (deltaX > 10 && velocity > 10) {
                    if (currentPosition > 0) {
                        --currentPosition;
                        updateAlertView();
                    }

                } else if ((event2.getX() - event1.getX() > 10 && velocity > 10)) {
                    if (currentPosition < alertCount - 1) {
                        ++currentPosition;
                        updateAlertView();
                    }
                }

            } catch (Exception exception) {
                // Any exception raised while handling a fling is logged and the fling is ignored.
                LogWriter.logException(exception);
            }
            // Returning false reports the fling as unhandled to the detector; touchListener
            // consumes the event anyway.
            return false;
        }
    }

    /**
     * Resolves the address of the current location from the address cache or, if missing, the geocoder.
     */
    public class CityAsyncTask extends AsyncTask<String, Void, String> {
        // Coordinates are copied when the task is created, so the lookup uses the alert it was
        // started for.
        private final double latitude = AlertInfoActivityNew.this.latitude;
        private final double longitude = AlertInfoActivityNew.this.longitude;

        /**
         * Runs off the main thread and returns the text for the address view: a fixed
         * unknown-location message for 0,0, the cached address when one exists, otherwise a
         * Geocoder result that is then cached.
         */
        @Override
        public final String doInBackground(String... params) {

            StringBuilder sb = new StringBuilder();

            List<Address> addresses = null;
            String addressFromDatabase = null;
            String address = "";

            // 0,0 is treated as no location and neither the cache nor the geocoder is asked.
            if (latitude == 0 && longitude == 0) {
                return getResources().getString(R.string.msg_unkwon_address_location);
            } else {

                String[] projection = { "_address" };
                String selection = "_longitude = ? AND _latitude = ?";
                // The cache is matched on exact String.valueOf text, the same form used when
                // saving below, so a lookup finds only coordinates written with the same digits.
                String[] selectionArgs = { String.valueOf(longitude), String.valueOf(latitude) };
                String sortOrder = "_address";

                Cursor cursorAddress = database.query("ADDRESS", projection,
                        selection, selectionArgs, sortOrder);

                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "getAddressFromDatabase :: " + cursorAddress);
                }

                // The cursor is closed on both the found and the empty path.
                if (cursorAddress != null && cursorAddress.moveToFirst()) {
                    addressFromDatabase = cursorAddress.getString(cursorAddress
                            .getColumnIndexOrThrow("_address"));
                    cursorAddress.close();
                } else if (cursorAddress != null) {
                    cursorAddress.close();
                }

                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "CityAsyncTask:: " + addressFromDatabase);
                }

                if (addressFromDatabase == null) {

                    // Geocoding is attempted only when CallService.connectivityListener is set;
                    // otherwise the address stays empty and the view is cleared.
                    if (CallService.connectivityListener != null) {

                        if (Connectivity.isConnected(AlertInfoActivityNew.this)) {

                            Geocoder gcd = new Geocoder(AlertInfoActivityNew.this, Locale.getDefault());

                            try {
                                // Asks for a single result; an IOException switches to the
                                // unknown-location message.
                                addresses = gcd.getFromLocation(latitude, longitude, 1);
                            } catch (IOException e) {
                                LogWriter.logException(e);
                                address = getResources().getString(R.string.msg_unkwon_address_location);
                            }

                            if (addresses != null) {
                                if (addresses.size() > 0) {
                                    Address addressResult = addresses.get(0);

                                    String addressLine1 = addressResult.getAddressLine(0);
                                    String addressLine2 = addressResult.getAddressLine(1);
                                    String addressLine3 = addressResult.getAddressLine(2);

                                    // Up to three address lines are joined with newlines, skipping
                                    // missing ones; lines "A", "B" and none give "A\nB".
                                    if (addressLine1 != null) {
                                        sb.append(addressLine1);
                                    }

                                    if (addressLine2 != null) {
                                        sb.append("\n");
                                        sb.append(addressLine2);
                                    }

                                    if (addressLine3 != null) {
                                        sb.append("\n");
                                        sb.append(addressLine3);
                                    }

                                    address = sb.toString();

                                    String lat = String.valueOf(latitude);
                                    String lon = String.valueOf(longitude);

                                    if (LogWriter.isLoggable(Log.INFO)) {
                                        LogWriter.log(Log.DEBUG, "CityAsyncTask:: saveAddressToDatabase ");
                                    }

                                    // The resolved address is cached with the current time, so the
                                    // same coordinates are not geocoded again.
                                    ContentValues values = new ContentValues();
                                    values.put("_longitude", lon);
                                    values.put("_latitude", lat);
                                    values.put("_address", address);
                                    values.put("_time", Long.valueOf(System.currentTimeMillis()));
                                    database.insertOrThrow("ADDRESS", values);
                                } else {
                                    // An empty geocoder result also gives the unknown-location
                                    // message.
                                    address = getResources().getString(R.string.msg_unkwon_address_location);
                                }
                            }
                        } else {
                            address = getResources().getString(R.string.msg_unkwon_address_location);
                        }
                    }
                } else {
                    address = addressFromDatabase;
                }
            }

            // Stays empty when the geocoder returns null without throwing.
            return address;
        }

        /**
         * Runs on the main thread, so it may touch the views: it shows the address and hides the
         * up item at position 0 and the down item at the last index. With three alerts at position
         * 2, only the up item is visible.
         */
        @Override
        public final void onPostExecute(String result) {

            super.onPostExecute(result);

            addressView.setText(result);

            if (previousItem != null) {
                previousItem.setVisible(currentPosition != 0);
            }

            if (nextItem != null) {
                nextItem.setVisible(currentPosition != alertIds.length - 1);
            }
        }
    }
}
