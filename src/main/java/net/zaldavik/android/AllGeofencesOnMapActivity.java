/*
 * Draws every family place from GetPlaces on a Google map, each as a category marker with a circle
 * of its range, and fills a horizontal strip under the map with an icon and a short label per
 * place. onCreate prepares the shared layout params and four 80 x 80 marker bitmaps; onResume
 * requests the map until mapLoaded is set, and the ready callback clears the map and strip and
 * rebuilds both from the current family's places. The category of a place comes from matching the
 * words of its name against three string resources, both when drawing and when a strip icon is
 * tapped. Strip taps and info-window taps check the place address against
 * Helper.getExtraPlacesIds: addresses not in that set move the camera or open the place overview,
 * and the rest show the premium dialog. The arrow buttons scroll the strip to either end.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.protocol.Place;

public class AllGeofencesOnMapActivity extends BaseAppCompatActivity implements
        GoogleMap.OnInfoWindowClickListener, View.OnClickListener {
    /**
     * Most recently added marker; the map-ready loop and the strip click handler both overwrite it
     * and open its info window.
     */
    public Marker selectedMarker = null;
    public GoogleMap map;
    /**
     * Set only inside the map-ready callback, so onResume keeps calling getMapAsync until a
     * callback has actually run.
     */
    public boolean mapLoaded = false;
    /**
     * One params object shared by every strip container, icon and label: wrap content, 5 px top
     * and 10 px right margin, centered.
     */
    public LinearLayout.LayoutParams itemLayoutParams;
    public LinearLayout placesContainer;
    public HorizontalScrollView scrollView;

    /**
     * Marker icons by category: firstCategoryIcon for school words, secondCategoryIcon for
     * hospital words, thirdCategoryIcon for restaurant words, defaultIcon when no word matches.
     */
    public Bitmap firstCategoryIcon,
            secondCategoryIcon,
            thirdCategoryIcon,
            defaultIcon;

    /**
     * Called when the activity is first created.
     */

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_geofences_on_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);


        placesContainer = (LinearLayout) findViewById(R.id.llPlacesContainer);
        this.itemLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.itemLayoutParams.setMargins(0, 5, 10, 0);
        this.itemLayoutParams.gravity = Gravity.CENTER;
        findViewById(R.id.view_bottom).setBackgroundColor(getResources().getColor(colorPrimary));
        scrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scroll);
        ((ImageView) findViewById(R.id.iv_left_arrow)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_right_arrow)).setOnClickListener(this);
        // Each drawable is scaled to 80 x 80 px once here, so the same bitmaps are reused for
        // every marker and strip icon.
        firstCategoryIcon = Bitmap.createScaledBitmap(Helper.getDrawableBitmap(R.drawable.library_dot), 80, 80, false);
        secondCategoryIcon = Bitmap.createScaledBitmap(Helper.getDrawableBitmap(R.drawable.location_place_centerpoint), 80, 80, false);
        thirdCategoryIcon = Bitmap.createScaledBitmap(Helper.getDrawableBitmap(R.drawable.school_dot), 80, 80, false);
        defaultIcon = Bitmap.createScaledBitmap(Helper.getDrawableBitmap(R.drawable.management_marker_30), 80, 80, false);
        AnalyticsHelper.setCurrentScreen2(this, "AllGeofencesOnMapActivity");

    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        }
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!mapLoaded) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    mapLoaded = true;
                    map.getUiSettings().setZoomControlsEnabled(true);
                    // Zoom is fixed at 13 before any place is drawn; the first place later only
                    // recenters the camera at that zoom.
                    map.moveCamera(CameraUpdateFactory.zoomTo(13));
                    int i = 0;
                    // mapLoaded was set just above, so the map is cleared, and the strip right
                    // after it, before places are redrawn.
                    if (mapLoaded) {
                        map.clear();
                    }

                    placesContainer.removeAllViews();
                    // A null or empty list leaves both the map and the strip empty.
                    ArrayList<Place> places = GetPlaces.getPlaces(Config.getFamilyId());

                    if (places != null && places.size() > 0) {

                        for (i = 0; i < places.size(); i++) {
                                // Any exception for one place, such as a coordinate or range that
                                // Double.parseDouble rejects, skips the rest of that place only; a
                                // marker already added before the failing step stays on the map.
                                try {
                                    final String geofenceAddress = places.get(i).address;
                                    final String name = places.get(i).name.trim();
                                    // Label is the trimmed name cut to at most 8 characters, e.g.
                                    // "Grandma's House" shows as "Grandma'".
                                    final String concatField = name.substring(0, Math.min(name.length(), 8));
                                    final String longitude = places.get(i).longitude;
                                    final String latitude = places.get(i).latitude;
                                    String meters = places.get(i).range;
                                    double lat = Double.parseDouble(latitude);
                                    double lng = Double.parseDouble(longitude);
                                    final LatLng latLng0 = new LatLng(lat, lng);
                                    Bitmap markerBitmap = defaultIcon;
                                    // Each space-separated word, lowercased, is tested as a
                                    // substring of the school, hospital and restaurant strings in
                                    // that order, and the first word that hits any of them
                                    // decides. For "City Hospital", "city" is tried against all
                                    // three first, then "hospital". Two spaces in a row yield an
                                    // empty word, which every string contains, so it picks the
                                    // school icon if no earlier word matched.
                                    String[] arr = name.split(" ");
                                    for (String txt : arr) {
                                        if (getResources().getString(R.string.school_replacers).contains(txt.toLowerCase())) {
                                            markerBitmap = firstCategoryIcon;
                                            break;
                                        } else if (getResources().getString(R.string.hospital_replacers).contains(txt.toLowerCase())) {
                                            markerBitmap = secondCategoryIcon;
                                            break;
                                        } else if (getResources().getString(R.string.restaurent_replacer).contains(txt.toLowerCase())) {
                                            markerBitmap = thirdCategoryIcon;
                                            break;
                                        }
                                    }

                                    if (mapLoaded) {
                                        selectedMarker = map.addMarker(new MarkerOptions().
                                                position(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)))
                                                .title(name).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)));
                                        // Circle radius is the place's range string parsed as
                                        // meters.
                                        map.addCircle(
                                                new CircleOptions().center(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)))
                                                        .strokeColor(getResources().getColor(R.color.bg_light_orange))
                                                        .strokeWidth(3).fillColor(0x668FBAF3).radius(Double.parseDouble(meters)));
                                        // The listener is set again for each place, but it is
                                        // always this activity, so one handler serves every
                                        // marker.
                                        map.setOnInfoWindowClickListener(AllGeofencesOnMapActivity.this);
                                        // Only the first place recenters the camera and opens its
                                        // info window; selectedMarker still ends up as the last
                                        // marker added.
                                        if (i == 0) {
                                            map.animateCamera(CameraUpdateFactory.newLatLng(latLng0));
                                            selectedMarker.showInfoWindow();
                                        }
                                    }

                                    // adding place icon and label

                                    LinearLayout parentLl = new LinearLayout(AllGeofencesOnMapActivity.this);
                                    parentLl.setLayoutParams(itemLayoutParams);
                                    parentLl.setOrientation(LinearLayout.VERTICAL);

                                    final ImageView iv = new ImageView(AllGeofencesOnMapActivity.this);
                                    iv.setLayoutParams(itemLayoutParams);
                                    // The icon and label both get the loop index as their view id.
                                    iv.setId(i);
                                    iv.setPadding(3, 3, 3, 3);
                                    iv.setImageBitmap(markerBitmap);
                                    // The address is kept as the icon's tag.
                                    iv.setTag(geofenceAddress);
                                    parentLl.addView(iv);


                                    TextView tv = new TextView(AllGeofencesOnMapActivity.this);
                                    tv.setLayoutParams(itemLayoutParams);
                                    tv.setId(i);
                                    tv.setText(concatField);
                                    tv.setGravity(Gravity.CENTER);
                                    tv.setTextSize(14);
                                    tv.setTextColor(getResources().getColor(R.color.text_color_blue));
                                    tv.getPaint().setShadowLayer(2.0f, 0f, 0f, getResources().getColor(R.color.text_color_blue));
                                    tv.setPadding(4, 4, 4, 4);
                                    parentLl.addView(tv);

                                    placesContainer.addView(parentLl);


                                    // A tap adds a new marker at the place instead of reusing the
                                    // one drawn earlier, picks its icon with the same word rules,
                                    // opens its info window and animates the camera there over
                                    // 2000 ms.
                                    iv.setOnClickListener(new View.OnClickListener() {


                                        @Override
                                        public void onClick(View v) {
                                            // The place address is the key compared with
                                            // Helper.getExtraPlacesIds; an address found there
                                            // takes the premium dialog branch instead of moving
                                            // the map.
                                            boolean isPlacePurchased = Helper.getExtraPlacesIds().contains(geofenceAddress);
                                            if (!isPlacePurchased) {
                                                if (mapLoaded) {
                                                    boolean found = false;
                                                    String[] arr = name.split(" ");
                                                    for (String txt : arr) {
                                                        if (getResources().getString(R.string.school_replacers).contains(txt.toLowerCase())) {
                                                            selectedMarker = map.addMarker(new MarkerOptions().
                                                                    position(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)))
                                                                    .title(name).icon(BitmapDescriptorFactory.fromBitmap(firstCategoryIcon)));
                                                            found = true;
                                                            break;
                                                        } else if (getResources().getString(R.string.hospital_replacers).contains(txt.toLowerCase())) {
                                                            selectedMarker = map.addMarker(new MarkerOptions().position(
                                                                            new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))).
                                                                    title(name).icon(BitmapDescriptorFactory.fromBitmap(secondCategoryIcon)));
                                                            found = true;
                                                            break;
                                                        } else if (getResources().getString(R.string.restaurent_replacer).contains(txt.toLowerCase())) {
                                                            selectedMarker = map.addMarker(new MarkerOptions().position(
                                                                            new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))).
                                                                    title(name).icon(BitmapDescriptorFactory.fromBitmap(thirdCategoryIcon)));
                                                            found = true;
                                                            break;
                                                        }

                                                    }
                                                    // No word matched any category, so the default icon
                                                    // is used, as in the initial drawing.
                                                    if (!found) {
                                                        selectedMarker = map.addMarker(new MarkerOptions().position(
                                                                        new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))).
                                                                title(name).icon(BitmapDescriptorFactory.fromBitmap(defaultIcon)));
                                                    }

                                                    selectedMarker.showInfoWindow();
                                                    LatLng latLng2 = new LatLng(Double.parseDouble(latitude),
                                                            Double.parseDouble(longitude));
                                                    map.animateCamera(CameraUpdateFactory.newLatLng(latLng2), 2000, null);
                                                }
                                            } else
                                                Helper.showPremiumDialog(AllGeofencesOnMapActivity.this, R.drawable.management_marker_30, getResources().getString(R.string.premium_location_detail));

                                        }
                                    });
                                } catch (Exception ex) {
                                    // places with unparsable data are skipped
                                }
                        }
                    }
                }
            });
        }
    }

    @Override
    public final void onInfoWindowClick(Marker marker) {
        // Stays empty when no place name matches the marker title, and that empty value is what
        // gets checked and sent on.
        String geofenceAddress = "";
        // The list is fetched again here rather than reusing the one read when the map was drawn.
        ArrayList<Place> places = GetPlaces.getPlaces(Config.getFamilyId());
            for (int i = 0; i < places.size(); i++) {
                Place place = places.get(i);
                if (marker.getTitle().equalsIgnoreCase(place.name.trim())) {
                    geofenceAddress = place.address;
                    break;
                }
            }
        boolean isPlacePurchased = Helper.getExtraPlacesIds().contains(geofenceAddress);
        if (!isPlacePurchased) {
            // Opens the place overview with the address passed under the "placeid" key.
            Intent intent = new Intent(AllGeofencesOnMapActivity.this, GeofencePlaceOverviewActivity.class);
            intent.putExtra("placeid", geofenceAddress);
            startActivity(intent);
        } else
            Helper.showPremiumDialog(AllGeofencesOnMapActivity.this, R.drawable.management_marker_30, getResources().getString(R.string.premium_location_detail));

    }

    @Override
    public void onClick(View v) {
        // The scroll is posted so it runs after any pending layout of the strip; fullScroll jumps
        // to the left or right end, not one item at a time.
        switch (v.getId()) {
            case R.id.iv_left_arrow:
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_LEFT);
                    }
                });
                break;
            case R.id.iv_right_arrow:
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                });
                break;
            default:
                break;
        }
    }
}
