/*
 * Handles a tap on one option of a bottom-sheet map-type picker. It switches the fragment's map to
 * the terrain type, stores that type under "key_map_type", restyles the three option icons and
 * labels, and closes the sheet. All views, the highlight drawable and the dialog are passed in
 * once at construction and reused on every tap.
 */
package net.zaldavik.android.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.R;

class HomeFragment$27 implements View.OnClickListener {

    public final HomeFragment fragment;
    public final ImageView normalMapIcon;
    public final ImageView terrainMapIcon;
    public final ImageView satelliteMapIcon;
    public final Drawable selectedBackground;
    public final TextView satelliteLabel;
    public final TextView normalMapLabel;
    public final TextView terrainMapLabel;
    public final BottomSheetDialog dialog;

    public HomeFragment$27(HomeFragment fragment, ImageView normalMapIcon, ImageView terrainMapIcon, ImageView satelliteMapIcon, Drawable selectedBackground, TextView satelliteLabel, TextView normalMapLabel, TextView terrainMapLabel, BottomSheetDialog dialog) {
        this.fragment = fragment;
        this.normalMapIcon = normalMapIcon;
        this.terrainMapIcon = terrainMapIcon;
        this.satelliteMapIcon = satelliteMapIcon;
        this.selectedBackground = selectedBackground;
        this.satelliteLabel = satelliteLabel;
        this.normalMapLabel = normalMapLabel;
        this.terrainMapLabel = terrainMapLabel;
        this.dialog = dialog;

    }


    @Override
    public final void onClick(View v) {
        this.fragment.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        // The value stored is the GoogleMap map-type constant itself, not a position in the
        // picker, so any reader of "key_map_type" must treat it as that constant.
        ChildSettingPreference.putIntPref(fragment.activity,
                GoogleMap.MAP_TYPE_TERRAIN, "key_map_type");

        // Both backgrounds are cleared before one is set, so after the tap only the view held in
        // satelliteMapIcon carries selectedBackground, whatever was highlighted before.
        normalMapIcon.setBackground(null);
        terrainMapIcon.setBackground(null);

        satelliteMapIcon.setBackground(selectedBackground);

        // Colors are read from the activity's resources on each click: the accent color goes to
        // the label held in satelliteLabel and the dark card color to the other two.
        int selectedTextColor = fragment.activity.getResources().getColor(R.color.accent_color);
        satelliteLabel.setTextColor(selectedTextColor);

        int unselectedTextColor = fragment.activity.getResources().getColor(R.color.cardview_dark_background);
        normalMapLabel.setTextColor(unselectedTextColor);

        unselectedTextColor = fragment.activity.getResources().getColor(R.color.cardview_dark_background);
        terrainMapLabel.setTextColor(unselectedTextColor);

        // The sheet is closed only after the map, the preference and the views have all been
        // updated.
        dialog.dismiss();
    }
}
