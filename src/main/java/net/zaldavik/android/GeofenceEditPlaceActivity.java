package net.zaldavik.android;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.shape.MaterialShapeDrawable;

import java.util.ArrayList;

import net.zaldavik.android.core.AddPlace;
import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.GetLocations;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.Connectivity;

/**
 * Adds a place (no "placeid" extra; "_latitude"/"_longitude" give the starting point, otherwise
 * the own last location) or edits the place whose id is passed as "placeid". The point is moved
 * by tapping the map or dragging the marker, the radius with the seek bar, and the name and the
 * members the place applies to in PlaceSettings. Without Play services the map never becomes
 * ready; the point then stays where it started and everything else still works.
 */
public class GeofenceEditPlaceActivity extends BaseAppCompatActivity implements OnMapReadyCallback {

    /**
     * Request and result code of PlaceSettings.
     */
    public static final int PLACE_SETTINGS_REQUEST = 44;

    /**
     * Radius bounds of the seek bar, in metres. A stored radius outside them is kept until the
     * bar is moved.
     */
    public static final int MIN_RADIUS = 100;
    public static final int MAX_RADIUS = 2000;

    /**
     * Set by PlaceSettings when the user changed the name or the members there. Cleared before
     * PlaceSettings opens, so its answer is applied only when something was changed.
     */
    public static boolean placeChanged;

    public final Resources resources = FamilyContant.appContext.getResources();

    /**
     * The stored place being edited, null for a new place.
     */
    public Place place;
    public String placeId;
    public double latitude = 0.0d;
    public double longitude = 0.0d;
    /**
     * Same default as the place overview.
     */
    public int radius = 152;
    /**
     * Uuids of the members the place applies to, as PlaceSettings takes and returns them.
     */
    public ArrayList<String> memberList = new ArrayList<String>();

    public EditText nameInput;
    public SeekBar radiusBar;
    public TextView radiusText;

    public GoogleMap map;
    public Marker marker;
    public Circle circle;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence_edit_place);

        if (Build.VERSION.SDK_INT >= 23) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(R.color.material_black_theme_surface_1));
        }
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.app_toolbar);
        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable();
        shapeDrawable.setTint(getResources().getColor(R.color.material_black_theme_surface_1));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp));
        shapeDrawable.setShapeAppearanceModel(shapeDrawable.getShapeAppearanceModel().toBuilder()
                .setBottomRightCorner(0, 40)
                .setBottomLeftCorner(0, 40)
                .build());
        toolbar.setBackground(shapeDrawable);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        placeChanged = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            placeId = extras.getString("placeid");
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "GeofenceEditPlace onCreate placeId : " + placeId);
            }
        }
        if (!TextUtils.isEmpty(placeId)) {
            place = GetPlaces.findPlace(placeId, Config.getFamilyId());
        }

        nameInput = (EditText) findViewById(R.id.place_name_input);

        if (place != null) {
            getSupportActionBar().setTitle(place.name);
            nameInput.setText(place.name);
            // A value that does not parse becomes 0, as in the place overview.
            try {
                latitude = Double.parseDouble(place.latitude);
            } catch (Exception e) {
                LogWriter.logException(e);
                latitude = 0.0d;
            }
            try {
                longitude = Double.parseDouble(place.longitude);
            } catch (Exception e) {
                LogWriter.logException(e);
                longitude = 0.0d;
            }
            try {
                radius = Integer.parseInt(place.range);
            } catch (Exception e) {
                LogWriter.logException(e);
                radius = 0;
            }
            if (place.members != null) {
                memberList = new ArrayList<String>(place.members);
            }
        } else {
            getSupportActionBar().setTitle(R.string.new_place);
            if (extras != null && extras.containsKey("_latitude") && extras.containsKey("_longitude")) {
                latitude = extras.getDouble("_latitude");
                longitude = extras.getDouble("_longitude");
            } else {
                // Without a point from the caller the new place starts at the own last location.
                LatLng lastLatLng = GetLocations.findLastLatLng(Config.getString("uuidFP"));
                if (lastLatLng != null) {
                    latitude = lastLatLng.latitude;
                    longitude = lastLatLng.longitude;
                }
            }
        }

        radiusText = (TextView) findViewById(R.id.place_radius_text);
        radiusBar = (SeekBar) findViewById(R.id.place_radius_seekbar);
        radiusBar.setMax(MAX_RADIUS - MIN_RADIUS);
        radiusBar.setProgress(Math.max(0, Math.min(MAX_RADIUS, radius) - MIN_RADIUS));
        radiusText.setText(getString(R.string.place_radius_value, radius));
        radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's moves change the radius, so a stored radius outside the bounds
                // is kept while the bar only shows it clamped.
                if (fromUser) {
                    radius = MIN_RADIUS + progress;
                    radiusText.setText(getString(R.string.place_radius_value, radius));
                    if (circle != null) {
                        circle.setRadius(radius);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        Button settingsButton = (Button) findViewById(R.id.btn_place_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlaceSettings();
            }
        });

        Button saveButton = (Button) findViewById(R.id.btn_save_place);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePlace();
            }
        });

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.edit_place_map)).getMapAsync(this);
        AnalyticsHelper.setCurrentScreen2(this, "GeofenceEditPlaceActivity");
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.setMapType(ChildSettingPreference.getIntPref(this, 1, "key_map_type"));
        LatLng latLng = new LatLng(latitude, longitude);
        googleMap.clear();
        marker = googleMap.addMarker(new MarkerOptions().position(latLng).draggable(true));
        try {
            circle = googleMap.addCircle(new CircleOptions().center(latLng).radius(radius)
                    .strokeColor(getResources().getColor(R.color.colorPrimary)).strokeWidth(3.0f).fillColor(0x668FBAF3));
        } catch (Exception e) {
            // Drawing the geofence circle is best effort, as in the place overview.
            LogWriter.logException(e);
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f));

        // A tap on the map moves the place there.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                movePoint(point);
            }
        });
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker draggedMarker) {
            }

            @Override
            public void onMarkerDrag(Marker draggedMarker) {
                if (circle != null) {
                    circle.setCenter(draggedMarker.getPosition());
                }
            }

            @Override
            public void onMarkerDragEnd(Marker draggedMarker) {
                movePoint(draggedMarker.getPosition());
            }
        });
    }

    /**
     * Takes the new point and moves the marker and the circle to it.
     */
    public final void movePoint(LatLng point) {
        latitude = point.latitude;
        longitude = point.longitude;
        if (marker != null) {
            marker.setPosition(point);
        }
        if (circle != null) {
            circle.setCenter(point);
        }
    }

    /**
     * Opens the name and members settings of the place with what is entered here. The answer
     * arrives in onActivityResult.
     */
    public final void openPlaceSettings() {
        placeChanged = false;
        Intent intent = new Intent(this, PlaceSettings.class);
        intent.putExtra("place_name_setting", nameInput.getText().toString().trim());
        intent.putStringArrayListExtra("place_memberslist_setting", memberList);
        startActivityForResult(intent, PLACE_SETTINGS_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PlaceSettings answers with result code 44, its name and its member uuid list.
        if (requestCode == PLACE_SETTINGS_REQUEST && resultCode == PLACE_SETTINGS_REQUEST && data != null && placeChanged) {
            String name = data.getStringExtra("place_name_setting");
            if (name != null) {
                nameInput.setText(name);
            }
            ArrayList<String> members = data.getStringArrayListExtra("place_memberslist_setting");
            if (members != null) {
                memberList = members;
            }
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "GeofenceEditPlace settings : " + name + " , members : " + memberList);
            }
        }
    }

    /**
     * Refuses an empty name, then sends the place when a connection is there.
     */
    public final void savePlace() {
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getApplicationContext(), resources.getString(R.string.enter_place_name), Toast.LENGTH_SHORT).show();
            return;
        }
        if (CallService.connectivityListener != null) {
            if (Connectivity.isConnected(this)) {
                new SavePlaceRequest(buildPlace(name)).execute();
            } else {
                Helper.showSettingsDialog(this);
            }
        }
    }

    /**
     * A new Place with what is entered here. An edited place keeps its id and direction; the
     * stored place itself is left alone until the places are fetched again.
     */
    public final Place buildPlace(String name) {
        Place newPlace = new Place();
        newPlace.familyId = Config.getFamilyId();
        newPlace.name = name;
        newPlace.latitude = String.valueOf(latitude);
        newPlace.longitude = String.valueOf(longitude);
        newPlace.range = String.valueOf(radius);
        newPlace.members = new ArrayList<String>(memberList);
        if (place != null) {
            newPlace.address = place.address;
            newPlace.direction = place.direction;
        } else {
            newPlace.direction = "0";
        }
        return newPlace;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Checks the admin password (as the places screens do before a place request), adds (type 1)
     * or updates (type 2) the place and fetches the places again. Fetching them registers the
     * geofences again (GetPlaces.sendPlacesRequest).
     */
    public class SavePlaceRequest extends AsyncTask<Void, Void, Integer> {

        public final Place newPlace;
        public AlertDialog progressDialog;
        public int resultAuth = -1;

        public SavePlaceRequest(Place newPlace) {
            this.newPlace = newPlace;
        }

        @Override
        public final void onPreExecute() {
            progressDialog = CustomProgressDialog.showProgressDialog(GeofenceEditPlaceActivity.this, resources.getString(R.string.pleasewait));
        }

        @Override
        public final Integer doInBackground(Void... voids) {
            resultAuth = Authorize.authorize(2, false);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "resultAuth : " + resultAuth);
            }
            if (resultAuth != 200) {
                return resultAuth;
            }

            AddPlace addPlace = new AddPlace(newPlace, place == null ? 1 : 2);
            int result = addPlace.sendPlaceRequest(Config.getFamilyId());
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result : " + result);
            }
            if (result != 200) {
                return result;
            }

            new GetPlaces();
            ArrayList familyIds = new ArrayList();
            familyIds.add(Config.getFamilyId());
            return GetPlaces.sendPlacesRequest(familyIds);
        }

        @Override
        public final void onPostExecute(Integer result) {
            if (!Helper.isActivityGone(GeofenceEditPlaceActivity.this) && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (resultAuth != 200) {
                Toast.makeText(FamilyContant.appContext, R.string.geofence_password_mismatch, Toast.LENGTH_LONG).show();
            } else if (result == 200) {
                LogWriter.log(Log.INFO, "GeofenceEditPlace - onPostExecute --> ");
                Helper.showMessageDialog(1, GeofenceEditPlaceActivity.this, resources.getString(R.string.geofence_title), resources.getString(R.string.place_saved));
                finish();
            } else {
                Helper.showMessageDialog(2, GeofenceEditPlaceActivity.this, resources.getString(R.string.geofence_title), resources.getString(R.string.unknown_error));
            }
        }
    }
}
