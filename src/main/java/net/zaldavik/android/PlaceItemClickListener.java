/*
 * Handles taps on grid cells by looking up the tapped row in the activity's placeMaps list. Locked
 * extra places show the premium dialog. The trailing "addPlaceID" cell goes through the
 * place-limit and password checks to the editor, and any other cell opens the place overview for
 * that id.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

class PlaceItemClickListener implements GeofenceGridAdapterNew.OnItemClickListener {

    private final GeofenceGridActivityNew activity;

    public PlaceItemClickListener(GeofenceGridActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(int position) {
        HashMap item = (HashMap) activity.placeMaps.get(position);
        String placeId = (String) item.get("id");
        // Stored on the activity before branching because openPlaceEditor reads selectedPlaceId;
        // for the add cell it becomes "addPlaceID", so the editor gets no placeid extra.
        activity.selectedPlaceId = placeId;

        if (Helper.getExtraPlacesIds().contains(placeId)) {
            Helper.showPremiumDialog(activity, R.drawable.big_locked, activity.getResources().getString(R.string.geofence_place_limit_alert_msg));
        } else {
            if (placeId.equalsIgnoreCase("addPlaceID")) {
                if (Helper.isPlaceLimitReached()) {
                    Helper.showPremiumDialog(activity, R.drawable.big_locked, activity.getResources().getString(R.string.geofence_place_limit_alert_msg));
                } else {
                    if ((! ChildSettingPreference.isAdminMode())) {
                        activity.showPasswordDialog();
                    }else {
                        activity.openPlaceEditor();
                    }
                }
            } else {
                Intent intent = new Intent(activity, GeofencePlaceOverviewActivityNew.class);

                LogWriter.log(Log.DEBUG, "selected place id  : " + placeId + ", name : " + item.get("name"));

                // The id is the place's address value, as refreshPlaceList put it under "id".
                intent.putExtra("placeid", placeId);
                activity.startActivity(intent);
            }
        }
    }
}
