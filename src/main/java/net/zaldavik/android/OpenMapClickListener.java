/*
 * Opens the screen showing all geofences on a map, started from the grid activity's open-map
 * button with no extras.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.view.View;

class OpenMapClickListener implements View.OnClickListener {

    private final GeofenceGridActivityNew activity;

    public OpenMapClickListener(GeofenceGridActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, AllGeofencesOnMapActivityNew.class);

        activity.startActivity(intent);
    }
}
