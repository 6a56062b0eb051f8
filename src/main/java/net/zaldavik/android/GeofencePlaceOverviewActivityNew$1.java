package net.zaldavik.android;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

class GeofencePlaceOverviewActivityNew$1 implements OnMapReadyCallback {

    public final GeofencePlaceOverviewActivityNew activity;

    public GeofencePlaceOverviewActivityNew$1(GeofencePlaceOverviewActivityNew geofencePlaceOverviewActivityNew) {
        this.activity = geofencePlaceOverviewActivityNew;
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.setMapType(ChildSettingPreference.getIntPref(this.activity, 1, "key_map_type"));
        LatLng latLng = new LatLng(this.activity.latitude, this.activity.longitude);
        try {
            googleMap.clear();
            googleMap.addCircle(new CircleOptions().center(latLng).radius(this.activity.radius).strokeColor(this.activity.getResources().getColor(2131100881)).strokeWidth(3.0f).fillColor(1720695539));
        } catch (Exception e) {
            // Drawing the geofence circle is best effort.
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f));
    }
}
