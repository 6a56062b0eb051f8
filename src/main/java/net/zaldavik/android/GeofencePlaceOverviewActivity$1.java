package net.zaldavik.android;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

class GeofencePlaceOverviewActivity$1 implements OnMapReadyCallback {
    public final GeofencePlaceOverviewActivity activity;

    public GeofencePlaceOverviewActivity$1(GeofencePlaceOverviewActivity geofencePlaceOverviewActivity) {
        this.activity = geofencePlaceOverviewActivity;
    }

    @Override // com.google.android.gms.maps.OnMapReadyCallback
    public final void onMapReady(final GoogleMap googleMap) {
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        GeofencePlaceOverviewActivity activity = this.activity;
        // The map type comes from the key_map_type preference, defaulting to 1.
        googleMap.setMapType(CommonSettingsActivity.getIntPref(activity, 1, "key_map_type"));
        LatLng location = new LatLng(activity.latitude, activity.longitude);
        try {
            // Clearing first keeps a single circle if the callback runs again. A drawing failure
            // is ignored so the camera still moves.
            googleMap.clear();
            // CircleOptions takes the radius in meters.
            googleMap.addCircle(new CircleOptions().center(location).radius(activity.radius).strokeColor(2131100881).strokeWidth(3.0f).fillColor(1720695539));
        } catch (Exception unused) {
        }
        // The camera centers on the place at zoom 15 whatever the radius.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0f));
    }
}
