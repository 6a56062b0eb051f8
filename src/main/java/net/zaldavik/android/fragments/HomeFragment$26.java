/*
 * Handles the satellite map-type option. It sets GoogleMap.MAP_TYPE_SATELLITE (2) on the map,
 * saves 2 under "key_map_type", restyles the sheet's check marks and labels, and closes the sheet.
 */
package net.zaldavik.android.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import net.zaldavik.android.ChildSettingPreference;

class HomeFragment$26 implements View.OnClickListener {
    public final HomeFragment fragment;
    public final ImageView normalCheck;
    public final ImageView satelliteCheck;
    public final ImageView selectedCheck;
    public final Drawable selectedBackground;
    public final TextView normalLabel;
    public final TextView hybridLabel;
    public final TextView satelliteLabel;
    public final BottomSheetDialog mapTypeSheet;

    public HomeFragment$26(final HomeFragment fragment, final ImageView normalCheck, final ImageView satelliteCheck, final ImageView selectedCheck, final Drawable selectedBackground, final TextView normalLabel, final TextView hybridLabel, final TextView satelliteLabel, final BottomSheetDialog mapTypeSheet) {
        this.fragment = fragment;
        this.normalCheck = normalCheck;
        this.satelliteCheck = satelliteCheck;
        this.selectedCheck = selectedCheck;
        this.selectedBackground = selectedBackground;
        this.normalLabel = normalLabel;
        this.hybridLabel = hybridLabel;
        this.satelliteLabel = satelliteLabel;
        this.mapTypeSheet = mapTypeSheet;
    }

    @Override
    public final void onClick(final View view) {
        // Requires googleMap to be set by the map-ready callback; the value here must match the
        // one saved just below.
        this.fragment.googleMap.setMapType(2);
        // Stores 2, the same type applied to the map, so the saved preference and the map agree.
        ChildSettingPreference.putIntPref(this.fragment.activity, 2, "key_map_type");
        // Clears two check backgrounds and gives the highlight drawable to selectedCheck; the
        // caller decides which view plays each role.
        this.normalCheck.setBackground(null);
        this.satelliteCheck.setBackground(null);
        this.selectedCheck.setBackground(this.selectedBackground);
        // normalLabel and satelliteLabel get one colour and hybridLabel the other; the argument
        // order differs from HomeFragment$25, but the same roles are coloured.
        this.normalLabel.setTextColor(this.fragment.activity.getResources().getColor(2131100889));
        this.hybridLabel.setTextColor(this.fragment.activity.getResources().getColor(2131099728));
        this.satelliteLabel.setTextColor(this.fragment.activity.getResources().getColor(2131100889));
        // Dismissing last means the new map type is already applied when the sheet goes away.
        this.mapTypeSheet.dismiss();
    }
}
