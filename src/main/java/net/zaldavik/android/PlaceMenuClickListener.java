/*
 * Handles a grid cell's popup menu. It records the row's id as the activity's selected place, then
 * routes edit through the locked-place and admin checks to the editor, and delete to a
 * confirmation dialog. Other menu items only update the selection.
 */
package net.zaldavik.android;

import android.view.MenuItem;

import java.util.HashMap;

import net.zaldavik.android.monitor.util.Helper;

class PlaceMenuClickListener implements GeofenceGridAdapterNew.OnMenuItemClickListener {

    private final GeofenceGridActivityNew activity;

    public PlaceMenuClickListener(GeofenceGridActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onMenuItemClick3(MenuItem item, int position) {
        HashMap map = (HashMap) activity.placeMaps.get(position);
        activity.selectedPlaceId = (String) map.get("id");

        if (item.getItemId() == R.id.edit_place_menu) {
            // Locked extra places cannot be edited and show the premium dialog.
            if (Helper.getExtraPlacesIds().contains(activity.selectedPlaceId)) {
                Helper.showPremiumDialog(activity, R.drawable.big_locked, activity.getResources().getString(R.string.geofence_place_limit_alert_msg));
            } else {
                if ((!ChildSettingPreference.isAdminMode())) {
                    activity.showPasswordDialog();
                } else {
                    activity.openPlaceEditor();
                }
            }
        } else if (item.getItemId() == R.id.delete_place_menu) {
            // Admin mode gets the plain confirmation; otherwise the password-style dialog is used,
            // so deleting requires entering a password.
            if (ChildSettingPreference.isAdminMode()) {
                GeofenceGridActivityNew.showDeleteConfirmation(activity, activity.selectedPlaceId, false);
            } else {
                GeofenceGridActivityNew.showDeleteConfirmation(activity, activity.selectedPlaceId, true);
            }
        }
    }
}
