/*
 * Shows one member's stored location points for a single day as map markers and lets the user step
 * through them. Once the map is ready, loadDay queries the LOCATION table for the day's 24-hour
 * window, rebuilds the marker map and the ordered id list, and chooses the point to focus. The
 * previous and next buttons, the seek bar and marker taps share index, alertId, alertIds and
 * markers, so the seek bar position and the focused marker stay in step. At either end of the list
 * the buttons load the adjacent day instead, and tapping an info window opens the detail screen
 * for the selected id.
 */
package net.zaldavik.android;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

/**
 * Fragment showing a member's location history on a map, one day at a time.
 */
public class LocationHistoryMapFragment extends Fragment implements
        GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {
    /**
     * Obtained in onCreate and closed in onDestroy.
     */
    private DatabaseInterface db = null;

    /**
     * Day currently shown. It starts as the creation time and is replaced only when loadDay
     * accepts a day past its history-limit check.
     */
    private Date date;
    /**
     * Ids of the loaded day's points in cursor order, so each position equals a seek bar progress
     * value. It stays null until loadDay first queries, and every handler does nothing while it is
     * null.
     */
    private ArrayList alertIds;
    /**
     * Position of the focused point in alertIds, or -1 when nothing is focused.
     */
    private int index = -1;
    private Button dateButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private TextView timeText;
    private SeekBar seekBar;
    /**
     * Set in onMapReady; loading and focusing are skipped until then.
     */
    private boolean mapReady = false;

    private String memberUuid;
    /**
     * Id of the focused point; focusMarker and onInfoWindowClick both read it.
     */
    private String alertId;
    /**
     * Maps each id in alertIds to the marker drawn for it.
     */
    private HashMap markers;
    private GoogleMap map;

    /**
     * Initializes variables and components when the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = DatabaseInterface.getInstance();

        // The member id comes from the hosting activity's intent; without extras memberUuid stays
        // null.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null){
            memberUuid = extras.getString("MEMBER_UUID");
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.logToFile(Log.DEBUG, "uuid : " + memberUuid);
            }
        }

        date = new Date(System.currentTimeMillis());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_location_history, container, false);
        dateButton  = (Button)view.findViewById(R.id.dateButton);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady, which performs the first load, so no query
        // runs here.
        mapFragment.getMapAsync(this);
        seekBar     = (SeekBar)view.findViewById(R.id.seekBar);
        nextButton  = (ImageView)view.findViewById(R.id.next);
        prevButton  = (ImageView)view.findViewById(R.id.previous);
        timeText    = (TextView)view.findViewById(R.id.time);

        View.OnClickListener dateButtonListener = new Button.OnClickListener(){
            public void onClick(View v) {
                if (date != null) {
                    final Calendar currentDate = Calendar.getInstance();
                    currentDate.setTime(date);
                    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Rebuilds the picked day from the picker fields. monthOfYear is
                            // zero-based, so a month index of 2 is formatted as 3.
                            SimpleDateFormat dateFormater   = new SimpleDateFormat("d-M-yyyy", Locale.US);
                            // If parsing fails, the current time is kept and the check below
                            // treats it as a past moment.
                            Date selectedDate               = new Date();
            
                            try {
                                selectedDate = dateFormater.parse(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                            } catch (ParseException e) {
                                LogWriter.logException(e);
                            }
            
                            // The parsed value is midnight of the chosen day, so today passes
                            // while any later day shows the toast.
                            if (selectedDate.getTime() < System.currentTimeMillis()) {
                                if (mapReady) {
                                    loadDay(0, selectedDate);
                                    currentDate.setTime(selectedDate);
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.location_history_map_incompatible_date, Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    DatePickerDialog dp = new DatePickerDialog(getContext(), listener,
                        currentDate.get(Calendar.YEAR),
                        currentDate.get(Calendar.MONTH),
                        currentDate.get(Calendar.DAY_OF_MONTH)
                    );
                    // Limits the picker to 29 days before now through one day ahead. 86400000 ms
                    // is one day, and the long casts keep the product in long arithmetic.
                    dp.getDatePicker().setMinDate(System.currentTimeMillis() - (long)29 * (long)86400000);
                    dp.getDatePicker().setMaxDate(System.currentTimeMillis() + (long)86400000);
                    dp.show();
                }
            }
        };
        dateButton.setOnClickListener(dateButtonListener);

        View.OnClickListener nextButtonListener = new View.OnClickListener(){
            public void onClick(View v) {
                if (alertIds != null) {
                    // Steps forward within the day. The preincrement moves index before reading
                    // the id.
                    if (index < alertIds.size()-1){
                        alertId = (String)alertIds.get(++index);
                    
                        focusMarker(); 
                        seekBar.setProgress(index);
                        
                        // isFirst is false here because index was at least 0 before the step, so
                        // it is now at least 1.
                        updateNavButtons(false, index==alertIds.size()-1);
                    } else {
                        // At the last point, the next day is loaded only if the same time tomorrow
                        // is not in the future. Direction 1 makes loadDay focus the new day's
                        // first point.
                        Calendar currentDate = Calendar.getInstance();
                        currentDate.setTime(date);
                        currentDate.add(Calendar.DATE, 1);

                        if (currentDate.getTimeInMillis() <= System.currentTimeMillis()) {
                            if (mapReady) {
                                loadDay(1, currentDate.getTime());
                            }
                        }
                    }
                }
            }
        };
        nextButton.setOnClickListener(nextButtonListener);

        View.OnClickListener prevButtonListener = new View.OnClickListener(){
            public void onClick(View v) {
                if (alertIds != null) {
                    if (index > 0) {
                        alertId = (String)alertIds.get(--index);
                    
                        focusMarker();
                        seekBar.setProgress(index);
                        
                        // isLast is false because after the decrement index is at most size-2.
                        updateNavButtons(index==0, false);
                    } else {                        
                        // At the first point, or on an empty day where index is -1, the previous
                        // day is loaded with direction -1. That focuses its last point, so going
                        // back continues from the end of the earlier day.
                        if (mapReady) {
                            Calendar currentDate = Calendar.getInstance();
                            currentDate.setTime(date);
                            currentDate.add(Calendar.DATE, -1);
                            loadDay(-1, currentDate.getTime());
                        }
                    }
                }
            }
        };
        prevButton.setOnClickListener(prevButtonListener);

        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
                if (alertIds != null) {
                    // Only drags by the user are handled. The setProgress calls made by the
                    // buttons and by loadDay report fromUser as false and do not re-enter here.
                    if (fromUser) {
                        alertId = (String)alertIds.get(progress);
                        focusMarker();
                        index = progress;
                        updateNavButtons(index==0, index==alertIds.size()-1);
                    }
                }
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		};
		seekBar.setOnSeekBarChangeListener(seekBarListener);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (db != null) {
            db.close();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Intent intent = new Intent(getActivity(), AlertInfoActivity.class);
        // Uses alertId rather than the tapped marker. Every path that shows an info window also
        // sets alertId, so they match. The id string is parsed to a long.
        intent.putExtra("ALERT_ID", (long) Long.valueOf(alertId));
        intent.putExtra("MEMBER_UUID", memberUuid);
        intent.putExtra("ALERT_TYPE", "location");
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.leave_to_left);
    }

    private void focusMarker() {
        if (mapReady) {
            Marker marker = (Marker)markers.get(alertId);
            // Pans to the marker over 2000 ms without changing the zoom.
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 2000, null);
            marker.showInfoWindow();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(true);
        mapReady = true;
        // First load, for the day held in date.
        loadDay(0, date);
    }

    private void loadDay(int direction, Date day) {
        // The config value is a number of days. A day older than that many 86400000 ms days before
        // now opens the premium dialog and leaves date unchanged. For example, with 7, anything
        // more than 7 days back is refused.
        int alertHistorytFP = Integer.parseInt(Config.getString2("alerthistoryfp"));
        if (day.getTime() < System.currentTimeMillis() - (long)alertHistorytFP * (long)86400000) {
            Helper.showPremiumDialog(getActivity(), 2131231251, getResources().getString(R.string.premium_location_history));
        } else {
            date = day;

            // Formatting to a date-only pattern and parsing it back strips the time of day, giving
            // local midnight as fromDate. If parsing fails, fromDate stays 0.
            SimpleDateFormat alertDateFormater = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
            String alertDate = alertDateFormater.format(day);
            SimpleDateFormat alertTimeFormater = new SimpleDateFormat("hh:mm a", Locale.US);

            long fromDate = 0;
            try {
                fromDate  = alertDateFormater.parse(alertDate).getTime();
            } catch (ParseException e) {
                LogWriter.logException(e);
            }
            long toDate = fromDate + (long)86400000;

            // The label is "today" when the window ends after now. It is "yesterday" when fromDate
            // plus 48 hours (172800000 ms) is still after now; otherwise it is the formatted date.
            if (toDate > System.currentTimeMillis()) {
                dateButton.setText(R.string.today);
            } else if (fromDate + (long)172800000 > System.currentTimeMillis()) {
                dateButton.setText(R.string.yesterday);
            } else {
                dateButton.setText(alertDate);
            }

            Cursor c = null;
            try {
                // The member id is quoted with sqlEscapeString and the family id is appended as
                // is. The time bounds are quoted millisecond values, and BETWEEN includes both
                // ends.
                String selectText = "(_memberid="+DatabaseUtils.sqlEscapeString(String.valueOf(memberUuid))+" and _familyid="+Config.getFamilyId()+") AND (_time BETWEEN '"+fromDate+"' AND '"+toDate+"' )";
                c = db.query("LOCATION",
                        new String[]{"_id","_memberid","_time","_latitude","_longitude"},
                        selectText, null, null);

                // The previous day's ids, markers and focus are discarded before rows are read, so
                // handlers never point at markers that map.clear removes.
                markers  = new HashMap();
                alertIds = new ArrayList();
                index = -1;

                if (mapReady) {
                    map.clear();
                }

                // The seek bar is enabled only for two or more points. Its max of count-1 makes
                // each progress value an index into alertIds.
                seekBar.setEnabled(false);

                if (c != null && c.moveToFirst()) {
                    if (c.getCount() > 1) {
                        seekBar.setEnabled(true);
                        seekBar.setMax(c.getCount()-1);
                    }

                    do {
                        String id       = c.getString(c.getColumnIndex("_id"));
                        String time     = c.getString(c.getColumnIndex("_time"));
                        String lat      = c.getString(c.getColumnIndex("_latitude"));
                        String lon      = c.getString(c.getColumnIndex("_longitude"));
                        LatLng position = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
                        Date alertDT    = new Date(Long.valueOf(time));
                        String timeMark = alertTimeFormater.format(alertDT);

                        Marker marker   = map.addMarker(new MarkerOptions()
                            .position(position)
                            .title(timeMark)
                        );

                        // Picks the point to focus: direction 1 takes the first row, and any other
                        // direction takes the last. With 5 rows and direction -1, position 4 is
                        // focused and the next button gets the end-of-list color.
                        if ((direction == 1 && c.getPosition() == 0) ||
                            (direction != 1 && c.getPosition() == c.getCount()-1)) {
                            // The zoom is set to 15 first; then a 1 ms animation centers on the
                            // point.
                            map.moveCamera(CameraUpdateFactory.zoomTo(15));
                            map.animateCamera(CameraUpdateFactory.newLatLng(position), 1, null);
                            alertId = id;
                            index = c.getPosition();

                            marker.showInfoWindow();

                            updateNavButtons(c.getPosition()==0, c.getPosition()==c.getCount()-1);
                        }
                        // timeText shows the time of the last row only.
                        if (c.getPosition() == c.getCount()-1){
                            timeText.setText(timeMark);
                        }

                        // Runs for every row; after the last row the bar shows the focused index.
                        seekBar.setProgress(index);

                        // Ids and markers are stored in cursor order, so an id's list position
                        // equals its cursor position.
                        alertIds.add(id);
                        markers.put(id, marker);

                    } while (c.moveToNext());

                    GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {

                        @Override
                        public boolean onMarkerClick(Marker clickedMarker) {
                            // Scans every entry to find the key of the tapped marker. If none
                            // matches, index and alertId keep their previous values.
                            Set set = markers.keySet();
                            Iterator i = set.iterator();
                            while (i.hasNext()) {
                                String key = (String) i.next();
                                Marker marker = (Marker)markers.get(key);

                                if (clickedMarker.equals(marker)) {
                                    index = alertIds.indexOf(key);
                                    alertId = (String)alertIds.get(index);
                                }
                            }
                            seekBar.setProgress(index);

                            updateNavButtons(index==0, index==alertIds.size()-1);

                            // Returning false keeps the map's default marker-tap behavior, which
                            // centers the marker and shows its info window.
                            return false;
                        }
                    };
                    map.setOnMarkerClickListener(onMarkerClickListener);
                    // Info-window taps are routed to onInfoWindowClick above.
                    map.setOnInfoWindowClickListener(this);
                } else {
                    // With no rows, both buttons get the end color and alertIds is empty. The next
                    // or previous button then moves straight to the adjacent day.
                    updateNavButtons(true, true);
                    Toast.makeText(getActivity(), R.string.location_history_map_incompatible_day, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any failure while querying or drawing is logged, and the cursor is still closed
                // below.
                LogWriter.logException(e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Styling only: the darker color marks the first or last point, and the buttons stay clickable
     * because at an end they change the day.
     */
    private void updateNavButtons(boolean isFirst, boolean isLast) {
        int backgroundColor = BaseAppCompatActivity.colorPrimary;
        if (isFirst) {
            backgroundColor = BaseAppCompatActivity.colorPrimaryDark;
        }
        prevButton.setBackgroundColor(getResources().getColor(backgroundColor));

        backgroundColor = BaseAppCompatActivity.colorPrimary;
        if (isLast) {
            backgroundColor = BaseAppCompatActivity.colorPrimaryDark;
        }
        nextButton.setBackgroundColor(getResources().getColor(backgroundColor));
    }
}
