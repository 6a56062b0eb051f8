/*
 * Handles the map-type option in a bottom sheet. It sets GoogleMap.MAP_TYPE_NORMAL (1) on the map,
 * saves 1 under "key_map_type", updates the sheet's check marks and label colours, and closes the
 * sheet.
 */
package net.zaldavik.android.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import net.zaldavik.android.ChildSettingPreference;

class HomeFragment$25 implements View.OnClickListener {
    public final HomeFragment fragment;
    public final ImageView normalCheck;
    public final ImageView satelliteCheck;
    public final ImageView selectedCheck;
    public final Drawable selectedBackground;
    public final TextView normalLabel;
    public final TextView satelliteLabel;
    public final TextView hybridLabel;
    public final BottomSheetDialog mapTypeSheet;

    public HomeFragment$25(final HomeFragment fragment, final ImageView normalCheck, final ImageView satelliteCheck, final ImageView selectedCheck, final Drawable selectedBackground, final TextView normalLabel, final TextView satelliteLabel, final TextView hybridLabel, final BottomSheetDialog mapTypeSheet) {
        this.fragment = fragment;
        this.normalCheck = normalCheck;
        this.satelliteCheck = satelliteCheck;
        this.selectedCheck = selectedCheck;
        this.selectedBackground = selectedBackground;
        this.normalLabel = normalLabel;
        this.satelliteLabel = satelliteLabel;
        this.hybridLabel = hybridLabel;
        this.mapTypeSheet = mapTypeSheet;
    }

    @Override
    public final void onClick(final View view) {
        // Requires googleMap to be set, which happens in the map-ready callback HomeFragment$11.
        this.fragment.googleMap.setMapType(1);
        // Stores the same value passed to setMapType, so the saved preference and the map agree.
        ChildSettingPreference.putIntPref(this.fragment.activity, 1, "key_map_type");
        // Two check views lose their background and the one passed in as selectedCheck gets the
        // highlight drawable; the caller decides which view plays each role.
        this.normalCheck.setBackground(null);
        this.satelliteCheck.setBackground(null);
        this.selectedCheck.setBackground(this.selectedBackground);
        // Two labels get one colour resource and hybridLabel gets another; which on-screen label
        // that is depends on the views the caller passed in.
        this.normalLabel.setTextColor(this.fragment.activity.getResources().getColor(2131100889));
        this.satelliteLabel.setTextColor(this.fragment.activity.getResources().getColor(2131100889));
        this.hybridLabel.setTextColor(this.fragment.activity.getResources().getColor(2131099728));
        // The sheet closes last, so the new type is already applied when it disappears.
        this.mapTypeSheet.dismiss();
    }
}
