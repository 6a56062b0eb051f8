/*
 * Shows one alert read from the local database as details plus a map marker and accuracy circle,
 * and lets the user page through that member's other alerts. onCreate reads the alert type, alert
 * id, member and speed type from the intent. It loads the matching row ids (location rows, or
 * SMSHISTORY rows of the selected message types) into alertIds and sets position to the index of
 * the starting id. showAlert renders the row at alertIds[position]; it first runs when the map
 * becomes ready, then again whenever a swipe or a previous/next menu item moves position within
 * 0..count-1. For location alerts it starts CityAsyncTask, which reverse-geocodes the shown
 * coordinates and then fills the address and shows or hides the menu arrows.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetLocations;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.RoundedImageView;

/**
 * The fields are shared state between onCreate, which fills alertIds, count and position, and
 * showAlert and its helpers, which read them and overwrite the per-alert values.
 */
public class AlertInfoActivity extends BaseAppCompatActivity {
	/**
	 * Compared as a decimal string against alertIds entries, so an alertId of 42 matches the entry
	 * "42".
	 */
	public long alertId;
	/**
	 * alertType keeps the "location" default only when the intent has no extras; otherwise the
	 * bundle value replaces it.
	 */
	public String memberUuid, speedType, number, alertType = "location", message, msgType;
	public long placeId, time;
	/**
	 * Written by showAlert on the UI thread and read by CityAsyncTask on its background thread.
	 */
	public double longitude, latitude;
	public GoogleMap map;
	public TextView addressView;
	/**
	 * Row ids as decimal strings in cursor order; position indexes into this array.
	 */
	public String[] alertIds;
	/**
	 * Null until onCreateOptionsMenu runs, which is why onPostExecute checks them before use.
	 */
	public MenuItem prevMenuItem,nextMenuItem;
	/**
	 * Stays 0 when the starting alertId is not in alertIds.
	 */
	public int position=0;
	public View.OnTouchListener touchListener;
	/**
	 * Set to the row count together with alertIds; while it is 0, the next step never advances
	 * because position < -1 is false.
	 */
	public int count = 0;
	public GestureDetectorCompat gestureDetector;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alertinfo);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		Bundle intentBundle = getIntent().getExtras();
		if (null != intentBundle) {
			alertType = intentBundle.getString("ALERT_TYPE");
			alertId = intentBundle.getLong("ALERT_ID");
			memberUuid = intentBundle.getString("MEMBER_UUID");
			speedType = intentBundle.getString("SPEED_TYPE");
		}
		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "AlertDetials id : " + alertId);
		}
		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "intentString type : " + alertType);
		}
		// The map loads asynchronously, so the first showAlert call happens in this callback, once
		// map exists and mapReady is true.
		SupportMapFragment supportMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		supportMapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public final void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				mapReady = true;
				if (LogWriter.isLoggable(Log.INFO)) {
					LogWriter.log(Log.DEBUG, "GoogleMap is ready...");
				}
				map.getUiSettings().setZoomControlsEnabled(true);
				// Map type comes from the stored preference, falling back to 1 when the key is
				// absent.
				map.setMapType(CommonSettingsActivity.getIntPref(AlertInfoActivity.this, 1, "key_map_type"));
				showAlert();
			}
		});
		gestureDetector = new GestureDetectorCompat(this, new MyGestureDetector());
		// Returning true claims the touch-down event, so the layout keeps receiving the move and
		// up events the gesture detector needs to recognise a fling.
		touchListener = new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "onTouch");
				}
				gestureDetector.onTouchEvent(event);
				return true;
			}
		};
		db = DatabaseInterface.getInstance();

		Cursor cursor = null;
		// Location alerts page through every location row whose _memberid equals the member uuid,
		// escaped as a SQL literal.
		if (alertType.equals("location")) {
			try {
				cursor = db.queryLocation(null,
						"_memberid=" + DatabaseUtils.sqlEscapeString(String.valueOf(memberUuid)) + " ");
				if (cursor != null && cursor.moveToFirst()) {
					count = cursor.getCount();
					if (LogWriter.isLoggable(Log.DEBUG)) {
						LogWriter.log(Log.DEBUG, "cursor value : " + count);
					}
					// The array is sized from getCount, so the do/while loop fills exactly one
					// slot per row.
					alertIds = new String[count];
					int i = 0;
					do {
						String id = String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
						alertIds[i] = id;
						i++;
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				LogWriter.logException(e);
			}finally{
				if (null != cursor) {
					cursor.close();
				}
			}
			// If the starting id is not among the loaded ids, position keeps its default of 0 and
			// the first row is shown instead.
			if (alertIds != null && Arrays.asList(alertIds).contains(String.valueOf(alertId))) {
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG,
							"positionOfID : "
									+ Arrays.asList(alertIds).indexOf(String.valueOf(alertId)));
				}
				position = Arrays.asList(alertIds).indexOf(String.valueOf(alertId));
			}

		} else {
			ArrayList<Place> places = GetPlaces.getPlaces(Config.getFamilyId());
			// Joins every family place into an OR chain of _placeid terms, quoted by
			// sqlEscapeString. For example, places with addresses A and B give "_placeid='A' or
			// _placeid='B' ". Unless empty, that chain is wrapped in parentheses and appended after
			// "and" in the in/out query below.
			String selection = new String();
			if (places != null) {
				LogWriter.log(Log.DEBUG, "places size : " + places.size());
				for (int i = 0; i < places.size(); i++) {
					String plc = places.get(i).address;
					if (i == 0) {
						selection = "_placeid=" + DatabaseUtils.sqlEscapeString(String.valueOf(plc));
					} else {
						selection = selection + " or _placeid=" + DatabaseUtils.sqlEscapeString(String.valueOf(plc)) + " ";
					}
				}
			}

			try {
				// "speed" selects only speed messages; "in" or "out" selects both entry and exit
				// messages, limited to the family's places when there are any. Any other value
				// leaves cursor null, so alertIds stays null and count stays 0.
				if(speedType.equals("speed")){
					cursor = db.query("SMSHISTORY", null,
							"_familyid=" + Config.getFamilyId() + " and _number="
									+ DatabaseUtils.sqlEscapeString(String.valueOf(memberUuid)) + " and ( _msgtype='speed' )",null, null);
				}else if(speedType.equals("in") || speedType.equals("out")){
					cursor = db.query("SMSHISTORY", null,
							"_familyid=" +  Config.getFamilyId() + " and _number="
									+ DatabaseUtils.sqlEscapeString(String.valueOf(memberUuid)) + " and ( _msgtype='in' or _msgtype='out' )"
									+ (selection.isEmpty() ? "" : " and ( " + selection + " )"),null, null);
				}
				// Builds the id array the same way as the location branch, from the SMSHISTORY _id
				// column.
				if (cursor != null && cursor.moveToFirst()) {
					count = cursor.getCount();
					alertIds = new String[count];
					int i = 0;
					do {
						String id = String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
						alertIds[i] = id;
						i++;
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				LogWriter.logException(e);
			}finally{
				if (null != cursor) {
					cursor.close();
				}
			}
			if (alertIds != null && Arrays.asList(alertIds).contains(String.valueOf(alertId))) {
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG,
							"positionOfID : "
									+ Arrays.asList(alertIds).indexOf(String.valueOf(alertId)));
				}
				position = Arrays.asList(alertIds).indexOf(String.valueOf(alertId));
			}

		}
	}

	public boolean mapReady = false;
	public DatabaseInterface db = null;

	// A horizontal swipe switches to the previous or next alert.
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * e1 is where the swipe started and e2 is where it ended. A leftward swipe, for example
		 * from x=300 to x=100 (diff_x 200 > 10), steps back one alert. A rightward swipe of more
		 * than 10 pixels steps forward. Either step needs a horizontal speed above 10, and neither
		 * moves position outside 0..count-1.
		 */
		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			LogWriter.log(Log.DEBUG, "onFling");
			final int MIN_X_DISTANCE = 10;
			final float MIN_X_VELOCITY = 10;
			try {
				float diff_x = e1.getX() - e2.getX();
				if((diff_x) > MIN_X_DISTANCE && Math.abs(velocityX) > MIN_X_VELOCITY)
				{
					if(position > 0){
						position--;
						showAlert();
					}
				}  else  if(e2.getX()-e1.getX() > MIN_X_DISTANCE && Math.abs(velocityX) > MIN_X_VELOCITY) {
					
					if(position < count-1){
						position++;
						showAlert();
					}
					
				}
			} catch (Exception e) {
				// Any exception, for example from a missing start event, is only logged and the
				// fling is ignored.
				LogWriter.logException(e);
			}
			return false;
		}
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu Menu) {
		getMenuInflater().inflate(R.menu.activity_alert_menu,Menu);
		prevMenuItem = Menu.findItem(R.id.alert_previous);
		nextMenuItem = Menu.findItem(R.id.alert_next);
		return super.onCreateOptionsMenu(Menu);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home: {
			onBackPressed();
			break;
		}
		case R.id.alert_previous:
			if(position > 0){
				position--;
				showAlert();	
			}
			break;
			
		case R.id.alert_next:
			if(position < count-1){
				position++;
				showAlert();	
			}
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	public final void onStop() {
		// Closes the shared database handle obtained in onCreate.
		super.onStop();
		if(db != null){
			db.close();
		}
	}
	
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(
				R.anim.activity_back_in,
				R.anim.activity_back_out);
	}
	/**
	 * Draws the alert at alertIds[position]. Location alerts fill the top layout and hide the
	 * bottom one; message alerts do the reverse. The swipe listener is reattached on every call.
	 */
	public final void showAlert() {
		String speed="0", battery="0", timeString="", isCharging="",
				cellTower = "",range="0", dateText="";
		LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_layout);
		topLayout.setOnTouchListener(touchListener);
		LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		bottomLayout.setOnTouchListener(touchListener);
		
		if (alertType.equalsIgnoreCase("location")) {
			bottomLayout.setVisibility(View.GONE);
			TextView speedValue = (TextView) findViewById(R.id.speed_value);
			TextView statusValue = (TextView) findViewById(R.id.status_value);
			TextView batteryValue = (TextView) findViewById(R.id.battery_value);
			TextView rangeValue = (TextView) findViewById(R.id.details_location_range);
			TextView timeValue = (TextView) findViewById(R.id.details_location_time);
			addressView = (TextView) findViewById(R.id.location);
			ImageView batteryIcon = (ImageView) findViewById(R.id.battery_icon);
			batteryIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_battery_toolbar, this.getTheme()));
			Cursor cursor = null;
			try {
				// With no id list or an out-of-range position, cursor stays null and the screen
				// keeps its previous contents.
				if (alertIds != null && position >= 0 && position < alertIds.length) {
					cursor = db.queryLocation(null, "_id = "+ Long.valueOf(alertIds[position]));
				}
				if (null != cursor) {
					cursor.moveToFirst();
					placeId = cursor.getLong(cursor.getColumnIndex("_placeid"));
					speed = cursor.getString(cursor.getColumnIndex("_speed"));
					battery = cursor.getString(cursor.getColumnIndex("_battery"));
					isCharging = cursor.getString(cursor.getColumnIndex("_ischarging"));
					cellTower = cursor.getString(cursor.getColumnIndex("_cellulartower"));
					range = cursor.getString(cursor.getColumnIndex("_accuracy"));
					time = cursor.getLong(cursor.getColumnIndex("_time"));
					longitude = cursor.getDouble(cursor.getColumnIndex("_longitude"));
					latitude = cursor.getDouble(cursor.getColumnIndex("_latitude"));
			
					if (LogWriter.isLoggable(Log.DEBUG)) {
						LogWriter.logDebug("AlertDetials :  placeID : " + placeId + ", speed "
								+ speed + ", battery : " + battery
								+ ", isCharging : " + isCharging
								+ ", cellTower : " + cellTower + ", range : "
								+ range + ", time : " + time + ", longitude  :"
								+ longitude + ", latitude : " + latitude);
					}
					timeString = "";
					String charging = "off";
					// Only the stored value "1" counts as charging; any other value shows "off".
					if (isCharging.equals("1")) {
						charging = "on";
					} else {
						charging = "off";
					}
			
					// Stays 101 when the battery text is empty or not an integer, and that value
					// goes unchanged to Helper.getBatteryIconResource.
					int batteryValueInt = 101;
					if (!TextUtils.isEmpty(battery)) {
						try {
							batteryValueInt = Integer.parseInt(battery);
						} catch (Exception e) {
						}
					}
					batteryIcon.setImageDrawable(getResources().getDrawable(Helper.getBatteryIconResource(batteryValueInt, charging)));
					Date date = new Date(time);
					// The long pattern gives weekday, 12-hour time with AM/PM, then month, day and
					// year for the details line; the short one gives only the clock, used as the
					// marker title.
					SimpleDateFormat df = new SimpleDateFormat(
							"E hh:mm a - MMM dd, yyyy", Locale.US);
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
							"hh:mm a", Locale.US);
			
					timeString = simpleDateFormat.format(date);
					dateText = df.format(date);
			
					long speed_unit = CommonSettingsActivity.getIntPref(FamilyContant.getContext(),0, "key_speed_unit");
					// With speed unit 1, km/h is divided by 1.6 and truncated, so "80" shows as 50
					// mile/h and "50" as 31 mile/h. The default of 0 shows the raw km/h text.
					if (speed_unit == 1) {
						int value = (int) (Double.valueOf(speed) / 1.6);
						speedValue.setText(value + " mile/h");
					} else {
						speedValue.setText(speed + " km/h");
					}
					batteryValue.setText(battery + "%");
					statusValue.setText(charging);
					// The cast truncates the accuracy, so "25.7" shows as "25 meter".
					rangeValue.setText(String.valueOf(((int) (Double.valueOf(range) / 1))) + " meter");
					timeValue.setText(dateText);
			
					// The map is cleared before drawing, so only the current alert's marker and
					// circle remain; the circle radius is the accuracy in meters. After the jump
					// to zoom 14, the camera animates over 2000 ms to zoom 10 for a range of 10000
					// or more, zoom 12 for more than 1000, and zoom 16 otherwise. For example,
					// 1500 gives zoom 12.
					if (mapReady) {
						LatLng LatLngInfo = new LatLng(latitude, longitude);
						map.clear();
						Marker marker = map.addMarker(new MarkerOptions().position(LatLngInfo).title(timeString));
						marker.showInfoWindow();
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLngInfo, 14f));
						CircleOptions circle = new CircleOptions().center(LatLngInfo).radius(Double.valueOf(range)).strokeColor(R.color.maps_circle_stroke).strokeWidth(2f).
								fillColor(1720695539);
						map.addCircle(circle);
						if (Double.valueOf(range) >= 10000) {
							map.animateCamera(CameraUpdateFactory.zoomTo(10),2000, null);
						} else if(Double.valueOf(range) > 1000){
							map.animateCamera(CameraUpdateFactory.zoomTo(12),2000, null);
						}else{
							map.animateCamera(CameraUpdateFactory.zoomTo(16),2000, null);
						}
					}
					
					// Started only after latitude and longitude are set, because the task reads
					// those fields in the background.
					CityAsyncTask task = new CityAsyncTask();
					task.execute(new String[0]);
				}
			} catch (Exception e) {
				LogWriter.logException(e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
		} else {
			topLayout.setVisibility(View.GONE);
			Cursor cursor = null;
			try {
				String columns[] = { "_id", "_number", "time", "_text",
						"_type", "_msgtype", "_placeid" };
				// Every SMSHISTORY field is loaded for the current id; if several rows match, the
				// values of the last row remain.
				String where = "_id=" + Long.valueOf(alertIds[position]);
				cursor = db.query("SMSHISTORY", columns, where, null, null);
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.logDebug("Cursor : " + cursor);
				}
				if (cursor != null && cursor.moveToFirst()) {
					do {
						number = cursor.getString(cursor.getColumnIndex("_number"));
						time = cursor.getLong(cursor.getColumnIndex("time"));
						message = cursor.getString(cursor.getColumnIndex("_text"));
						msgType = cursor.getString(cursor.getColumnIndex("_msgtype"));
						placeId = cursor.getLong(cursor.getColumnIndex("_placeid"));
						if (LogWriter.isLoggable(Log.DEBUG)) {
							LogWriter.logDebug("uuid : " + number + ", time : "
									+ time + ", msg : " + message
									+ ", alertType : " + msgType
									+ ", placeID : " + placeId);
						}
			
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				LogWriter.logException(e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
			// Without a message type there is nothing to label or draw, so the method stops here.
			if (msgType == null) {
				return;
			}
			Date date = new Date(time);
			SimpleDateFormat dt = new SimpleDateFormat(
					"dd MMM yyyy hh:mm a", Locale.US);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"hh:mm a", Locale.US);
			String clock = simpleDateFormat.format(date);
			String formatedDate = dt.format(date);
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.logDebug("formated time :: " + formatedDate);
			}
			((TextView) findViewById(R.id.address_fromTime)).setText(formatedDate);
			TextView msgView = (TextView) findViewById(R.id.title1);
			Place pl = null;
			// Entry and exit alerts are titled with the name of the stored place they refer to,
			// looked up by _placeid within the family; speed alerts get a fixed title.
			if (msgType.equalsIgnoreCase("in") || msgType.equalsIgnoreCase("out")) {
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.logDebug("placeId :: " + placeId);
				}
				pl = GetPlaces.findPlace(String.valueOf(placeId),Config.getFamilyId());
				if (pl != null) {
					String placeName = pl.getName();
					if (LogWriter.isLoggable(Log.DEBUG)) {
						LogWriter.logDebug("placename :: " + placeName);
					}
					msgView.setText(placeName);
				}
			} else if (msgType.equalsIgnoreCase("speed")) {
				msgView.setText("Speed");
			}
			// Messages of the form "text,latitude,longitude,accuracy" carry their own position.
			String[] parts = message.split(",");
			// For example, "Arrived,10.5,20.25,30" gives latitude 10.5, longitude 20.25 and a 30 m
			// circle. For entry or exit alerts with a known place, the text becomes the localized
			// enter or exit phrase plus the place name. Any other number of comma parts falls
			// through to the location lookup below.
			if(parts.length ==4){
				message = parts[0];
				if(pl != null){
					if (msgType.equalsIgnoreCase("in")) {
						message = getString(R.string.str_alert_enterText)+" " + pl.getName();
					} else if (msgType.equalsIgnoreCase("out")) {
						message = getString(R.string.str_alert_exitText)+" " + pl.getName();
					}
				} 
				latitude = Double.valueOf(parts[1]);
				longitude = Double.valueOf(parts[2]);
				double range1 = Double.valueOf(parts[3]);
				if (mapReady) {
					LatLng LatLngInfo = new LatLng(latitude, longitude);
					map.clear();
					Marker marker = map.addMarker(new MarkerOptions().position(LatLngInfo).title(clock));
					marker.showInfoWindow();
					CircleOptions circle = new CircleOptions().center(LatLngInfo).radius(range1).strokeColor(R.color.maps_circle_stroke).strokeWidth(2f).fillColor(1727238053);
					map.addCircle(circle);
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLngInfo, 15f));
				}
			}else{
				// Without embedded coordinates, the position is taken from location rows recorded
				// at exactly the alert's time. Each matching row clears the map and redraws, so
				// the last row is the one shown.
				cursor = null;
				try {
					String columns1[] = { "_latitude", "_longitude", "_accuracy"};
					String where1 = "_time = " + time;
					cursor = db.queryLocation(columns1, where1);
		
					if (null != cursor && cursor.moveToFirst()) {
						do {
							longitude = cursor.getDouble(cursor.getColumnIndex("_longitude"));
							latitude = cursor.getDouble(cursor.getColumnIndex("_latitude"));
							double range1 = cursor.getDouble(cursor.getColumnIndex("_accuracy"));
							if (mapReady) {
								LatLng LatLngInfo = new LatLng(latitude, longitude);
								map.clear();
								Marker marker = map.addMarker(new MarkerOptions().position(LatLngInfo).title(clock));
								marker.showInfoWindow();
								CircleOptions circle = new CircleOptions().center(LatLngInfo).radius(range1).strokeColor(R.color.maps_circle_stroke).strokeWidth(2f).fillColor(1727238053);
								map.addCircle(circle);
								map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLngInfo, 15f));
							}
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					LogWriter.logException(e);
				} finally {
					if (null != cursor) {
						cursor.close();
					}
				}
			}
			
			
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.logDebug("Message :: " + message);
			}
			TextView msg = (TextView) findViewById(R.id.title2);
			// For speed alerts, message holds the speed itself. With unit 1 it is divided by 1.6
			// without truncation, so "80" becomes "50.0". The result is written back into the
			// message field.
			if (msgType.equalsIgnoreCase("in") || msgType.equalsIgnoreCase("out")) {
				msg.setText(message);
			} else if (msgType.equalsIgnoreCase("speed")) {

				long speed_unit = CommonSettingsActivity.getIntPref(FamilyContant.getContext(),0, "key_speed_unit");

				if (speed_unit == 1) {
					message = String.valueOf(Double.valueOf(message) / 1.6);
					msg.setText(GetFamilyMembers.getMemberName(number,Config.getFamilyId()) + " "
							+ getString(R.string.str_was_driving_at_speed)
							+ message + " mile/hour");
				} else {
					msg.setText(GetFamilyMembers.getMemberName(number,Config.getFamilyId()) + " "
							+ getString(R.string.str_was_driving_at_speed)
							+ message + " km/hour");
				}
			}

			// Name and photo are looked up by the row's _number value within the current family,
			// not by the member uuid from the intent.
			TextView uuid = (TextView) findViewById(R.id.uuid);
			uuid.setText(GetFamilyMembers.getMemberName(number,Config.getFamilyId()));
			RoundedImageView imgView = (RoundedImageView) findViewById(R.id.user_profile_image);
			Bitmap bitmap = GetFamilyMembers.getMemberPhoto(number,Config.getFamilyId());
			imgView.setImageBitmap(bitmap);
			// Opens the member screen for the intent's member, passing the last known position
			// stored under "uuidFP", or 0,0 when none is found.
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {

					LatLng lastLatLng1 = GetLocations.findLastLatLng(Config.getString2("uuidFP"));

					double lng = 0;
					double lat = 0;
					if (null != lastLatLng1) {
						 lng = lastLatLng1.longitude;
						 lat = lastLatLng1.latitude;
					}
					Intent intent = new Intent(AlertInfoActivity.this, MemberInformationActivity.class);
					intent.putExtra("MEMBER_UUID", memberUuid);
					intent.putExtra("CURRENT_LNG", lng);
					intent.putExtra("CURRENT_LAT", lat);
					startActivity(intent);
				}
			});		
			ImageView icon = (ImageView) findViewById(R.id.icon);
			if (msgType.equalsIgnoreCase("in")) {
				icon.setImageResource(R.drawable.ic_enter_alert);
			} else if (msgType.equalsIgnoreCase("out")) {
				icon.setImageResource(R.drawable.ic_exit_alert);
			} else if (msgType.equalsIgnoreCase("speed")) {
				icon.setImageResource(R.drawable.ic_speed_alert);
			}
			
			// The place's own circle is added without clearing the map, so it is drawn beside the
			// alert's accuracy circle; the place coordinates and range are parsed from strings.
			if ((msgType.equalsIgnoreCase("in") || msgType.equalsIgnoreCase("out")) && pl != null) {
				double lng = Double.parseDouble(pl.getLongitude());
				double lat = Double.parseDouble(pl.getLatitude());
				Integer radius = Integer.parseInt(pl.getRange());
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.logDebug("place : longitude : " + lng+ " , latitude : " + lat + " , radius : "+ radius);
				}
				if (mapReady) {
					map.getUiSettings().setZoomGesturesEnabled(true);
					LatLng LatLngInfo = new LatLng(lat, lng);
					CircleOptions circle = new CircleOptions().center(LatLngInfo).radius(radius).strokeColor(R.color.maps_circle_stroke).strokeWidth(2f).fillColor(1720695539);
					map.addCircle(circle);
				}
			}
		}

		
	}
	
	

	/**
	 * Reverse-geocodes the fields latitude and longitude off the UI thread and returns a String
	 * result.
	 */
	public class CityAsyncTask extends AsyncTask {
		@Override
		public final String doInBackground(Object... params) {
			StringBuilder msg = new StringBuilder();
			
			// With no connectivity listener the result is an empty string. When offline, or when
			// the geocoder finds no address, it is the localized unknown-address text. An
			// IOException leaves cityList null, which also gives an empty string.
			if(CallService.connectivityListener != null)
			{
				if (Connectivity.isConnected(AlertInfoActivity.this)) {
					Geocoder gcd = new Geocoder(AlertInfoActivity.this, Locale.getDefault());
					List<Address> cityList = null;
					try {
						cityList = gcd.getFromLocation(latitude, longitude, 1);
					} catch (IOException e) {
					}
					
					if (cityList != null) {
						if (cityList.size() > 0) {
							// Joins up to three address lines of the first result with newlines,
							// skipping any line that is null.
							Address cityAdres = cityList.get(0);
							String area1 = cityAdres.getAddressLine(0);
							String area2 = cityAdres.getAddressLine(1);
							String area3 = cityAdres.getAddressLine(2);
							
							if (area1 != null) {
								msg.append(area1);
							}
							if (area2 != null) {
								msg.append("\n");
								msg.append(area2);
							}
							if (area3 != null) {
								msg.append("\n");
								msg.append(area3);
							}
						} else {
							return FamilyContant.context.getResources().getString(R.string.str_unknown_address);
						}
					}
				} else {
					return FamilyContant.context.getResources().getString(R.string.str_unknown_address);
				}
			}
			else {
				String tag = FamilyContant.tag;
			}
			return msg.toString();
		}

		@Override
		public final void onPostExecute(final Object objects) {
			super.onPostExecute((String) objects);
			addressView.setText((String) objects);
			if (prevMenuItem != null){
				prevMenuItem.setVisible(position != 0);
			}
			if (nextMenuItem != null){
				nextMenuItem.setVisible(position != alertIds.length - 1 );
			}
		}
	}

}
