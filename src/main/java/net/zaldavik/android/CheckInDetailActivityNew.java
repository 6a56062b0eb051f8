/*
 * Shows one reported location from the launching intent's extras, with the sender's photo in the
 * toolbar, a saved map type and a marker drawn from the member's view. onCreate styles the status
 * bar, reads the extras into public fields and starts a Glide load whose callback sets the scaled
 * photo as the action bar icon. It then fills the text views and requests the map. The map
 * callback draws the marker and the accuracy circle, then shows the passed address or starts
 * CityAsyncTask to reverse-geocode the coordinates. The Glide callback, the map callback and the
 * task all run later and read the fields and the activity reference set in onCreate.
 */
package net.zaldavik.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.MaterialToolbar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.fragments.HomeFragment;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.HelperNew;

public class CheckInDetailActivityNew extends BaseAppCompatActivity {

    public double latitude, longitude;
    public float accuracy;
    /**
     * uuid names the member whose photo and marker view are shown; it is null when the extra is
     * absent.
     */
    public String notificationType = "Main Activity", sender, address, uuid;
    public long notificationTime = 0;
    public TextView addressView;
    /**
     * Refers to this activity so the anonymous Glide target and map callback can reach it.
     */
    public CheckInDetailActivityNew activity;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin_view_new);
        // The status bar calls need API 23 or later; turning light status bars off gives light
        // icons, which suit the black bar colour set next.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            Window window = this.getWindow();
            View decor = window.getDecorView();
            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, decor);
            windowInsetsController.setAppearanceLightStatusBars(false);
            window.setStatusBarColor(getResources().getColor(R.color.black));
        }
        MaterialToolbar toolbar = findViewById(2131363013);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        // Must be set before the Glide target or the map callback runs, since both dereference it.
        activity = this;
        toolbar.setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back_24));
        TextView timeView = findViewById(R.id.location_time_in_map);
        addressView = findViewById(R.id.location_address_in_map);
        TextView accuracyView = findViewById(R.id.accuracy_title);
        // Every extra is optional: missing keys give zero for the numeric getters and null for
        // getString.
        Bundle intent = getIntent().getExtras();
        if (intent != null) {
            notificationType = intent.getString(FamilyContant.tag, notificationType);
            latitude = intent.getDouble("latitude");
            longitude = intent.getDouble("longitude");
            accuracy = intent.getFloat("accuracy");
            sender = intent.getString("sender");
            address = intent.getString("address");
            notificationTime = intent.getLong("notificationTime");
            uuid = intent.getString("uuid");
            // A nonzero time sets the static HomeFragment.locationDialogShown flag.
            if (notificationTime != 0)
                HomeFragment.locationDialogShown = true;
            if (intent.containsKey("familyid")) {
                String familyId = intent.getString("familyid");
                if (!TextUtils.isEmpty(familyId)) {
                    // Switches the active family to the intent's family; the premium dialog
                    // appears only if the switch returns true and the limit check also holds.
                    Boolean activeFamily = DatabaseInterface.changeActiveFamily(familyId);
                    if (activeFamily && Helper.isFamilyLimitReached("should")) {
                        Helper.showPremiumDialog(this, R.drawable.ic_no_trips_2, getResources().getString(R.string.freelimitmeassage));

                    }
                }
            }
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "type : " + notificationType + ", currentlat : " + latitude + ", currentlng : " + longitude +
                        ", currentacc : " + accuracy + ", sender : " + sender);
        }

        // Loads the member photo and shows it scaled down in the action bar
        ((RequestBuilder) Glide.with(this).asBitmap().load(GetFamilyMembers.getMemberPhoto(uuid, Config.getFamilyId()))
                .transform(new RoundedCorners(30))).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public final void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Bitmap bitmap = (Bitmap) resource;
                        // 36 dp becomes pixels through the screen density: density 3.0 gives 108
                        // px, and 2.625 gives 94.5, which the int cast truncates to 94.
                        int sizeInDp = 36;
                        int sizeInPx = (int) (sizeInDp * activity.getResources().getDisplayMetrics().density);
                        // Scales to a square whatever the source's aspect ratio, with filtering
                        // off; the 30 px rounded corners were applied before this, so they scale
                        // along with the image.
                        bitmap = Bitmap.createScaledBitmap(bitmap, sizeInPx, sizeInPx, false);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), bitmap);
                        // Arrives asynchronously, so the toolbar shows no photo until the load
                        // finishes; if the load fails, this method is not called and no icon is
                        // set.
                        activity.getSupportActionBar().setIcon(bitmapDrawable);
                    }
                });
        // The title strings carry an "xxxxxx" placeholder for the sender
        if (notificationType.equals("ZaldaVikNotificationCheckin")) {
            Resources res = getResources();
            ab.setTitle(((String) res.getString(R.string.checkedinnotification)).replace("xxxxxx", sender));
        } else if (notificationType.equals("ZaldaVikNotificationInstantLocation")) {
            Resources res = getResources();
            ab.setTitle(((String) res.getString(R.string.locationnotification)).replace("xxxxxx", sender));
        }
        else if (notificationType.equalsIgnoreCase("Panic")) {
            // Only this type is matched ignoring case, so any capitalisation of "panic" takes this
            // branch.
            ab.setTitle(((String) getString(R.string.emergencyalerttext)).replace("xxxxxx", sender));
        }

        // The placeholder becomes the accuracy as text, such as "12.5", even when the row is
        // hidden.
        accuracyView.setText(getResources().getString(R.string.radius_desc).replace("xxxxxx", String.valueOf(accuracy)));
        // A zero accuracy means no radius was reported, so the radius row is hidden.
        if (accuracy == 0) {
            findViewById(R.id.radius_view).setVisibility(View.GONE);
        } else {
            findViewById(R.id.radius_view).setVisibility(View.VISIBLE);
        }

        Date checkedinDate = new Date(notificationTime);
        // Locale.US keeps the day, month and AM/PM names in English on every device; a missing
        // time shows epoch zero.
        SimpleDateFormat postFormater = new SimpleDateFormat("E hh:mm a - MMM dd, yyyy", Locale.US);
        String newDateStr = postFormater.format(checkedinDate);
        timeView.setText(newDateStr);
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.reported_location_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Zoom controls are turned off here; the camera is still moved in code below.
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                // The map type comes from the saved "key_map_type" preference, read with
                // MAP_TYPE_NORMAL also passed in.
                int savedMapType = ChildSettingPreference.getIntPref(activity, GoogleMap.MAP_TYPE_NORMAL, "key_map_type");
                googleMap.setMapType(savedMapType);
                final Date displayDate = new Date(notificationTime);
                SimpleDateFormat shortHour = new SimpleDateFormat("hh:mm a", Locale.US);
                String dateStr = shortHour.format(displayDate);
                // Builds the member's marker view from uuid; it is then rendered to a bitmap
                // because a marker icon must be a bitmap descriptor.
                View view = HelperNew.createMarkerView(activity, uuid);
                final LatLng latLng = new LatLng(latitude, longitude);
                // The title is the short time, and showInfoWindow opens it without a tap.
                googleMap.addMarker(new MarkerOptions().position(latLng)
                        .title(dateStr)
                        .icon(BitmapDescriptorFactory.fromBitmap(HelperNew.createBitmapFromView(activity, view))))
                        .showInfoWindow();
                // The radius is the accuracy in metres, drawing the uncertainty around the point;
                // zero accuracy gives a circle with no size.
                googleMap.addCircle(new CircleOptions().center(latLng)
                        .radius(accuracy)
                        .strokeColor(2131100881)
                        .strokeWidth(3f)
                        .fillColor(0x668FBAF3));
                // moveCamera jumps to zoom 15 at the point; animateCamera then targets the same
                // zoom over 2000 ms.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(15f), 2000, null);
                // Geocoding runs only when the intent carried no address, and only once the map is
                // ready.
                if (TextUtils.isEmpty(address)) {
                    new CityAsyncTask().execute();
                } else {
                    addressView.setText(address);
                }
            }
        });
        AnalyticsHelper.setCurrentScreen2(this, "CheckInDetailActivityNew");
    }

    /**
     * Reverse-geocodes the stored coordinates in the background and puts the resulting text into
     * addressView on the main thread.
     */
    public class CityAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        public final String doInBackground(String... params) {
            String data = "";
            Context context = FamilyContant.appContext;
            StringBuilder fullAddress = new StringBuilder();
            // With no CallService connectivity listener, geocoding is skipped and an empty string
            // comes back, blanking the view.
            if (CallService.connectivityListener != null) {
                // When offline, the task returns the geocoder error text at once instead of trying
                // the lookup.
                if (!Connectivity.isOnline(CheckInDetailActivityNew.this)) {
                    return context.getResources().getString(R.string.geocoder_error);
                }
                Geocoder gc = new Geocoder(CheckInDetailActivityNew.this, Locale.getDefault());
                List<Address> addresses = null;
                try {
                    // Asks for at most one match; if IOException is thrown, addresses stays null
                    // and the empty data string is returned.
                    addresses = gc.getFromLocation(latitude, longitude, 1);
                } catch (IOException ignored) {
                }
                if (addresses != null) {
                    // An empty result list means the point has no known address, so the error text
                    // is shown.
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        String addressLine1 = address.getAddressLine(0);
                        String addressLine2 = address.getAddressLine(1);
                        String addressLine3 = address.getAddressLine(2);
                        // Up to three lines are joined with newlines, skipping nulls: "A", null,
                        // "C" gives "A\nC"; a null first line with a second line present makes the
                        // text start with a newline.
                        if (addressLine1 != null)
                            fullAddress.append(addressLine1);
                        if (addressLine2 != null) {
                            fullAddress.append("\n");
                            fullAddress.append(addressLine2);
                        }
                        if (addressLine3 != null) {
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
        // Only home finishes the activity, yet true is returned for every item.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
}
