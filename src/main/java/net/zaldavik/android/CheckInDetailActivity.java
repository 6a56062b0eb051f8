/*
 * Shows one reported location that arrives in the launching intent's extras. The screen has a
 * title naming the sender, the report time, the coordinates, the accuracy radius, and a map with a
 * marker and an accuracy circle. onCreate reads the extras into public fields, fills the text
 * views, then requests the map asynchronously. When the map is ready, its callback shows the
 * address passed in, or starts CityAsyncTask to reverse-geocode the coordinates in the background.
 * Both callbacks read the fields onCreate set, so those fields must be filled before getMapAsync
 * is called.
 */
package net.zaldavik.android;

import android.content.Context;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.Connectivity;

/**
 * The public fields hold the intent values that onCreate, the map callback and CityAsyncTask all
 * read.
 */
public class CheckInDetailActivity extends BaseAppCompatActivity {

    public double latitude, longitude;
    public float accuracy;
    /**
     * notificationType stays "Main Activity" when there are no extras or nothing under
     * FamilyContant.tag, so no title branch below matches and the toolbar title is left unchanged.
     */
    public String notificationType = "Main Activity", sender;
    public long notificationTime = 0;
    public TextView addressView;
    /**
     * Address supplied by the caller; when it is null or empty the map callback geocodes one
     * instead.
     */
    public String address;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        TextView timeView = findViewById(R.id.location_time_in_map);
        addressView = findViewById(R.id.location_address_in_map);
        TextView accuracyView = findViewById(R.id.accuracy_title);
        TextView coordinatesView = findViewById(R.id.coordinatesextra);
        // Every extra is optional: a missing key makes getDouble, getFloat and getLong return zero
        // and getString return null.
        Bundle intent = getIntent().getExtras();
        if (intent != null) {
            notificationType = intent.getString(FamilyContant.tag, notificationType);
            latitude = intent.getDouble("latitude");
            longitude = intent.getDouble("longitude");
            accuracy = intent.getFloat("accuracy");
            sender = intent.getString("sender");
            address = intent.getString("address");

            notificationTime = intent.getLong("notificationTime");
            // A nonzero time sets the static FamilyViewActivity.locationSettingsShown flag.
            if(notificationTime!=0)
                FamilyViewActivity.locationSettingsShown = true;
            if (intent.containsKey("familyid")) {
                String familyId = intent.getString("familyid");
                if (!TextUtils.isEmpty(familyId)) {
                    // Switches the active family to the one named in the intent; the premium
                    // dialog appears only when the switch returns true and
                    // Helper.isFamilyLimitReached("should") also holds.
                    Boolean activeFamily = DatabaseInterface.changeActiveFamily(familyId);
                    if (activeFamily && Helper.isFamilyLimitReached("should")) {
                        Helper.showPremiumDialog(this, R.drawable.ic_baseline_speed_24, getResources().getString(R.string.freelimitmeassage));
                    }
                }
            }
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "type : " + notificationType + ", currentlat : " + latitude + ", currentlng : " + longitude +
                        ", currentacc : " + accuracy + ", sender : " + sender);
        }
        // The title strings carry an "xxxxxx" placeholder for the sender
        if (notificationType.equals("ZaldaVikNotificationCheckin")) {
            Resources res = getResources();
            ab.setTitle(((String) res.getString(R.string.checkedinnotification)).replace("xxxxxx", sender));
        } else if (notificationType.equals("ZaldaVikNotificationInstantLocation")) {
            Resources res = getResources();
            ab.setTitle(((String) res.getString(R.string.locationnotification)).replace("xxxxxx", sender));
        }
        else if (notificationType.equalsIgnoreCase("Panic")) {
            // Only this type is matched ignoring case, so "panic" and "PANIC" reach here too.
            ab.setTitle(((String) getString(R.string.emergencyalerttext)).replace("xxxxxx", sender));
        }



        // The radius text is filled even when its row is hidden; an accuracy of 5.0 turns the
        // placeholder into "5.0".
        accuracyView.setText(getResources().getString(R.string.radius_desc).replace("xxxxxx", String.valueOf(accuracy)));
        // A zero accuracy means no radius was reported, so the row is hidden instead of showing
        // 0.0.
        if (accuracy == 0) {
            findViewById(R.id.radius_view).setVisibility(View.GONE);
        } else {
            findViewById(R.id.radius_view).setVisibility(View.VISIBLE);
        }
        // Latitude 48.2 and longitude 16.37 give "Latitude : 48.2\nLongitude : 16.37", shown on
        // two lines.
        String latLang = "Latitude : " + latitude + "\nLongitude : " + longitude;
        coordinatesView.setText(String.valueOf(latLang));
        Date checkedinDate = new Date(notificationTime);
        // Locale.US keeps the weekday, month and AM/PM marker in English whatever the device
        // locale; a missing time formats epoch zero.
        SimpleDateFormat postFormater = new SimpleDateFormat("E hh:mm a - MMM dd, yyyy", Locale.US);
        String newDateStr = postFormater.format(checkedinDate);
        timeView.setText(newDateStr);
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.reported_location_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                final Date displayDate = new Date(notificationTime);
                SimpleDateFormat shortHour = new SimpleDateFormat("hh:mm a", Locale.US);
                String dateStr = shortHour.format(displayDate);
                final LatLng latLng = new LatLng(latitude, longitude);
                googleMap.addMarker(new MarkerOptions().position(latLng).title(dateStr)).showInfoWindow();
                // The circle radius is the accuracy in metres, so it draws the uncertainty around
                // the point.
                googleMap.addCircle(new CircleOptions().center(latLng).radius(accuracy)
                        .strokeColor(2131100881)
                        .strokeWidth(3f)
                        .fillColor(0x668FBAF3));
                // moveCamera centres on the point at zoom 15 at once; animateCamera then targets
                // the same zoom over 2000 ms.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(15f), 2000, null);
                // Geocoding starts only when no address came with the intent, and only after the
                // map is ready.
                if(TextUtils.isEmpty(address)) {
                    new CityAsyncTask().execute();
                }else{
                    addressView.setText(address);
                }
            }
        });
        AnalyticsHelper.setCurrentScreen2(this, "CheckInDetailActivity");
    }

    /**
     * Reverse-geocodes latitude and longitude off the main thread and writes the text into
     * addressView; its params are unused.
     */
    public class CityAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        public final String doInBackground(String... params) {
            String data = "";
            Context context = FamilyContant.appContext;
            StringBuilder fullAddress = new StringBuilder();
            // Without a CallService connectivity listener the task returns an empty string, which
            // blanks the address view.
            if (CallService.connectivityListener != null) {
                if (!Connectivity.isOnline(CheckInDetailActivity.this)) {
                    return context.getResources().getString(R.string.geocoder_error);
                }
                Geocoder gc = new Geocoder(CheckInDetailActivity.this, Locale.getDefault());
                List<Address> addresses = null;
                try {
                    // Asks for at most one match; on IOException, addresses stays null and the
                    // empty string is returned.
                    addresses = gc.getFromLocation(latitude, longitude, 1);
                } catch (IOException e) { }
                if (addresses != null) {
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        String addressLine1 = address.getAddressLine(0);
                        String addressLine2 = address.getAddressLine(1);
                        String addressLine3 = address.getAddressLine(2);
                        // Joins up to three address lines with newlines and skips null ones: "Line
                        // A", "Line B", null gives "Line A\nLine B".
                        if(addressLine1!=null)
                            fullAddress.append(addressLine1);
                        if(addressLine2!=null) {
                            fullAddress.append("\n");
                            fullAddress.append(addressLine2);
                        }
                        if(addressLine3!=null) {
                            fullAddress.append("\n");
                            fullAddress.append(addressLine3);
                        }
                        data = fullAddress.toString();
                    } else {
                        data = context.getResources().getString(R.string.geocoder_error);
                    }
                }
                return data;
            } else {
                return data;
            }
        }
        @Override
        public final void onPostExecute(String result) {
            super.onPostExecute(result);
            addressView.setText(result);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home button is acted on, but true is returned for every item, so each one
        // counts as handled.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
}
