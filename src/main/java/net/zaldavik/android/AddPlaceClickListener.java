/*
 * Handles the add-place button: outside admin mode it asks the activity for the password dialog
 * first, otherwise it opens the place editor directly.
 */
package net.zaldavik.android;

import android.view.View;

class AddPlaceClickListener implements View.OnClickListener {

    private final GeofenceGridActivityNew activity;

    public AddPlaceClickListener(GeofenceGridActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if ((! ChildSettingPreference.isAdminMode())) {
            activity.showPasswordDialog();
        }else {
            activity.openPlaceEditor();
        }
    }
}
