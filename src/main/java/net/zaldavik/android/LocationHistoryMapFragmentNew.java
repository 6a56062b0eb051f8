/*
 * Shows one family member's stored location points for a single day as map markers and lets the
 * user step through them. onCreate reads the member id from the hosting activity's intent and sets
 * the day to now. onCreateView wires the date picker and the next and previous buttons, then
 * requests the map; onMapReady marks the map as loaded and runs the first loadHistory. loadHistory
 * is the only place that rebuilds the shared state: the markers map, the ordered ids list, the
 * index x and the selected alertId. The buttons and marker clicks only move x and alertId within
 * that state or call loadHistory for a neighbouring day, and the info window opens the details
 * screen for the current alertId.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

public class LocationHistoryMapFragmentNew  extends Fragment
  implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {
  /**
   * Set in onCreate, but loadHistory queries through the static DatabaseInterface.query instead.
   */
  public DatabaseInterface db = null;

  /**
   * Index into ids of the selected marker; -1 means no selection, and loadHistory resets it to -1
   * before filling the list.
   */
  public int x = -1;
  public GoogleMap mMap;
  public String uuid;
  /**
   * Becomes true only in onMapReady; loadHistory, the navigation handlers and showSelectedMarker
   * check it so that nothing uses mMap before the map exists.
   */
  public boolean mapLoaded = false;

  public MaterialButton dateButton;
  public Date selectedDate = null;
  /**
   * markers maps each row _id to its marker, and ids keeps the same _ids in query order, so x
   * indexes ids and the id then finds the marker.
   */
  public HashMap<String,Marker> markers;
  public ArrayList<String> ids;
  /**
   * The _id of the selected row as text; onInfoWindowClick parses it as a long for the details
   * screen.
   */
  public String alertId;

  public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);

    this.db = DatabaseInterface.getInstance();

    Bundle b = getActivity().getIntent().getExtras();

    if (b != null) {
      this.uuid = b.getString("MEMBER_UUID");
      if (LogWriter.isLoggable(Log.DEBUG))
        Shortcuts.log(new StringBuilder("uuid : "), this.uuid, Log.DEBUG);
    } 
    // The first load uses the current moment; loadHistory reduces it to the bounds of its day.
    this.selectedDate = new Date(System.currentTimeMillis());
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.location_history_map_fragment, container, false);

    this.dateButton = ((MaterialButton)view.findViewById(R.id.date_button));

    // The map lives in a child fragment of this layout; getMapAsync calls onMapReady later, and
    // that call loads the first day.
    SupportMapFragment myMapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);

    myMapFragment.getMapAsync(this);

    ImageView nextButton = (ImageView)view.findViewById(R.id.next_marker_button);
    ImageView previousButton = (ImageView)view.findViewById(R.id.previous_marker_button);

    view.findViewById(R.id.map_layout).setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event)
      {
        // Keep the parent from taking over touches meant for the map
        v.getParent().requestDisallowInterceptTouchEvent(true);

        // The event is still passed to the layout itself, and is then reported as consumed.
        v.onTouchEvent(event);
        return true;
      }
    });
    this.dateButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if (LocationHistoryMapFragmentNew.this.selectedDate != null)
        {
          final Calendar calendar = Calendar.getInstance(); calendar.setTime(LocationHistoryMapFragmentNew.this.selectedDate);

          // Only days from 29 days back up to one day ahead can be picked
          long today = System.currentTimeMillis();
          // With the current time T, a day is accepted only if it is before T plus one day and
          // from T minus 29 days onward; allOf requires both validators to accept it.
          CalendarConstraints.DateValidator maxDate = DateValidatorPointBackward.before(today + 86400000L);
          CalendarConstraints.DateValidator minDate = DateValidatorPointForward.from(today - 2505600000L);

          List<CalendarConstraints.DateValidator> listValidators = new ArrayList();
          listValidators.add(maxDate);
          listValidators.add(minDate);
          CalendarConstraints.DateValidator validators = CompositeDateValidator.allOf(listValidators);

          CalendarConstraints.Builder constraintsBuilderRange = new CalendarConstraints.Builder();
          constraintsBuilderRange.setValidator(validators);
          // The picker opens preselected on the day currently shown.
          MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker().setTitleText(LocationHistoryMapFragmentNew.this.getResources().getString(R.string.select_date)).setSelection(Long.valueOf(LocationHistoryMapFragmentNew.this.selectedDate.getTime())).setCalendarConstraints(constraintsBuilderRange.build()).build();

          picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>()
          {
            public void onPositiveButtonClick(Long selection)
            {
              DateFormat dateFormat = new SimpleDateFormat("d-M-yyyy", Locale.US);
              Date date = new Date(selection.longValue());

              long selectTimestamp = date.getTime();
              long todayTimestamp = System.currentTimeMillis();
              // A selection earlier than now is loaded only once the map is ready; a selection at
              // or after now shows a toast and nothing is loaded.
              if (selectTimestamp < todayTimestamp)
              {
                if (LocationHistoryMapFragmentNew.this.mapLoaded) {
                  LocationHistoryMapFragmentNew.this.loadHistory(0, date);
                  calendar.setTime(date);
                }
              }
              else Toast.makeText(LocationHistoryMapFragmentNew.this.getActivity(), R.string.select_less_date, 0).show();
            }
          });
          picker.show(LocationHistoryMapFragmentNew.this.getChildFragmentManager(), "MaterialDatePicker");
        }
      }
    });
    nextButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // When x is already at the last index, the next button tries the following day instead.
        if ((LocationHistoryMapFragmentNew.this.ids != null))
          if (LocationHistoryMapFragmentNew.this.x < LocationHistoryMapFragmentNew.this.ids.size() - 1)
          {
            LocationHistoryMapFragmentNew.this.alertId = ((String)LocationHistoryMapFragmentNew.this.ids.get(++LocationHistoryMapFragmentNew.this.x));
            LocationHistoryMapFragmentNew.showSelectedMarker(LocationHistoryMapFragmentNew.this);
          }
          else
          {
            // Past the last marker: move on to the next day
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTime(LocationHistoryMapFragmentNew.this.selectedDate);
            mCalendar.add(5, 1);

            // The following day is loaded only if the same time of day on it is not in the future.
            // Direction 1 makes loadHistory select that day's first marker.
            if (mCalendar.getTimeInMillis() <= System.currentTimeMillis() && 
              LocationHistoryMapFragmentNew.this.mapLoaded) {
              LocationHistoryMapFragmentNew.this.loadHistory(1, mCalendar.getTime());
            }
          }
      }
    }
    );
    previousButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // Symmetric to the next button, except that there is no check against the future.
        // Direction -1 selects the last marker of the earlier day, and loadHistory may refuse a
        // day that is too old.
        if (LocationHistoryMapFragmentNew.this.ids != null)
        {
          if (LocationHistoryMapFragmentNew.this.x > 0) {
            LocationHistoryMapFragmentNew.this.alertId = ((String)LocationHistoryMapFragmentNew.this.ids.get(--LocationHistoryMapFragmentNew.this.x));
            LocationHistoryMapFragmentNew.showSelectedMarker(LocationHistoryMapFragmentNew.this);
          }
          // Before the first marker: go back to the previous day
          else if (LocationHistoryMapFragmentNew.this.mapLoaded) {
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTime(LocationHistoryMapFragmentNew.this.selectedDate);
            mCalendar.add(5, -1);
            LocationHistoryMapFragmentNew.this.loadHistory(-1, mCalendar.getTime());
          }
        }
      }
    });
    return view;
  }

  public void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * Uses alertId rather than the clicked marker; onMarkerClick and the buttons keep alertId in
   * step with the marker whose info window is open.
   */
  public void onInfoWindowClick(Marker marker)
  {
    Intent intent = new Intent(getActivity(), AlertInfoActivityNew.class);
    intent.putExtra("ALERT_ID", Long.valueOf(this.alertId).longValue());
    intent.putExtra("MEMBER_UUID", this.uuid);
    intent.putExtra("ALERT_TYPE", "location");
    getActivity().startActivity(intent);
    getActivity().overridePendingTransition(R.anim.slide_up, R.anim.stay);
  }

  public void onMapReady(GoogleMap googleMap) {
    this.mMap = googleMap;
    this.mMap.getUiSettings().setZoomControlsEnabled(true);
    // The map type comes from the key_map_type preference, with 1 passed to getIntPref as the
    // fallback.
    int mapType = ChildSettingPreference.getIntPref(requireContext(), 1, "key_map_type");
    this.mMap.setMapType(mapType);
    this.mapLoaded = true;

    loadHistory(0, this.selectedDate);
  }

  /**
   * Loads one day of location rows for uuid and rebuilds markers, ids, x and alertId. Direction 1
   * selects the day's first point; any other value selects the last point.
   */
  public void loadHistory(int direction, Date selectedTime)
  {
    // A time older than alerthistoryfp days before now opens the premium dialog instead of
    // loading. For example, with a value of 7, a time 8 days ago is refused and selectedDate stays
    // unchanged.
    int validPeriod = Integer.parseInt(Config.getString2("alerthistoryfp"));
    if (selectedTime.getTime() < System.currentTimeMillis() - validPeriod * 86400000L)
      Helper.showPremiumDialog(getActivity(), 2131231251, getResources().getString(R.string.fp_location_history));
    else {
      this.selectedDate = selectedTime;
      SimpleDateFormat topDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
      String topDate = topDateFormat.format(selectedTime);

      SimpleDateFormat mapDateFormat = new SimpleDateFormat("hh:mm a", Locale.US);
      long startDate = 0L;
      long endDate;
      try {
        // Start of the selected day
        startDate = topDateFormat.parse(topDate).getTime();

        // Formatting to "dd MMMM yyyy" and parsing back drops the time of day, so 14:30 on a day
        // becomes local midnight of that day and endDate is 24 hours later. If parsing fails,
        // startDate stays 0 and the window is the first 24 hours after the epoch.
        endDate = startDate + 86400000L;
      } catch (ParseException topDateFormat2Date) {
        LogWriter.logException(topDateFormat2Date);
        endDate = startDate + 86400000L;
      }
      long testUp = endDate;

      // If the day's end is still ahead, the label is "today". If the day ended less than a day
      // ago, it is "yesterday". Otherwise the formatted date is shown.
      if (testUp > System.currentTimeMillis()) {
        this.dateButton.setText(R.string.today);
      }
      else if (endDate + 86400000L > System.currentTimeMillis()) {
        this.dateButton.setText(R.string.yesterday);
      }
      else {
        this.dateButton.setText(topDate);
      }
      Cursor cursor = null;
      try
      {
        StringBuilder location_sb = new StringBuilder();
        // Rows must match the escaped member id, the family id from Config, and a _time between
        // the day's two bounds, with both ends included by BETWEEN.
        location_sb.append("(_memberid=").append(DatabaseUtils.sqlEscapeString(String.valueOf(this.uuid))).append(" and _familyid=").append(Config.getFamilyId()).append(")");
        location_sb.append(" AND (").append("_time").append(" BETWEEN '").append(startDate).append("'");
        location_sb.append(" AND '").append(endDate).append("' )");
        String[] location_projection = { "_id", "_memberid", "_time", "_latitude", "_longitude" };
        cursor = DatabaseInterface.query("LOCATION", location_projection, location_sb.toString(), null, null);

        // The old collections are replaced and x reset before the map is cleared, so the buttons
        // can never reach markers from the previous day.
        this.markers = new HashMap();
        this.ids = new ArrayList();

        this.x = -1;

        if (this.mapLoaded) {
          this.mMap.clear();
        }

        // With no rows, a toast is shown and markers and ids stay empty with x at -1, so the next
        // button moves on to the following day.
        if ((cursor != null) && (cursor.moveToFirst()))
        {
          do
          {
            String alertId = cursor.getString(cursor.getColumnIndex("_id"));
            String alert_time = cursor.getString(cursor.getColumnIndex("_time"));
            String alert_latitude = cursor.getString(cursor.getColumnIndex("_latitude"));
            String alert_longitude = cursor.getString(cursor.getColumnIndex("_longitude"));

            // Coordinates and time are stored as strings and parsed here; a malformed value
            // throws, is logged below, and leaves the markers added so far on the map.
            LatLng position = new LatLng(Double.valueOf(alert_latitude).doubleValue(), Double.valueOf(alert_longitude).doubleValue());

            // Each marker's title is the time of day of the point, for example "02:45 PM".
            String get_date = mapDateFormat.format(new Date(Long.valueOf(alert_time).longValue()));

            Marker curMarker = this.mMap.addMarker(new MarkerOptions().position(position).title(get_date));

            // Select the first marker when moving forward, otherwise the last one
            if (((direction == 1) && (cursor.getPosition() == 0)) || 
              (direction != 1) && (cursor.getPosition() == cursor.getCount() - 1))
            {
              // The zoom jumps to 15 at once, and the pan to the point is animated over 1 ms.
              this.mMap.moveCamera(CameraUpdateFactory.zoomTo(15.0F));

              this.mMap.animateCamera(CameraUpdateFactory.newLatLng(position), 1, null);

              this.alertId = alertId;
              // x equals the cursor position because ids is appended in cursor order, so
              // ids.get(x) is this row's id.
              this.x = cursor.getPosition();
              curMarker.showInfoWindow();
            }

            this.ids.add(alertId);
            this.markers.put(alertId, curMarker);
          }
          while (cursor.moveToNext());

          // Scans markers for the clicked marker and moves x and alertId to its id. Returning
          // false keeps the map's default handling, which centres the marker and opens its info
          // window.
          this.mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
          {
            public boolean onMarkerClick(Marker marker) {
              for (String curId : LocationHistoryMapFragmentNew.this.markers.keySet()) {
                if (marker.equals(LocationHistoryMapFragmentNew.this.markers.get(curId))) {
                  LocationHistoryMapFragmentNew.this.x = LocationHistoryMapFragmentNew.this.ids.indexOf(curId);
                  LocationHistoryMapFragmentNew.this.alertId = ((String)LocationHistoryMapFragmentNew.this.ids.get(LocationHistoryMapFragmentNew.this.x));
                }
              }
              return false;
            }
          });
          this.mMap.setOnInfoWindowClickListener(LocationHistoryMapFragmentNew.this);
        }
        else {
          Toast.makeText(getActivity(), R.string.no_data, 0).show();
        }
      } catch (Exception e) {
        // Any failure while reading rows is only logged; the finally block still closes the
        // cursor.
        LogWriter.logException(e);
      }
      finally {
        if (cursor != null)
          cursor.close();
      }
    }
  }

  /**
   * Pans over 2000 ms to the marker for fragment.alertId and opens its info window. Callers set
   * alertId from ids first, so the lookup finds a marker from the last loadHistory.
   */
  public static void showSelectedMarker(LocationHistoryMapFragmentNew fragment) {
    if (fragment.mapLoaded)
    {
      Marker selectedMarker = (Marker)fragment.markers.get(fragment.alertId);

      fragment.mMap.animateCamera(CameraUpdateFactory.newLatLng(selectedMarker.getPosition()), 2000, null);

      selectedMarker.showInfoWindow();
    }
  }
}
