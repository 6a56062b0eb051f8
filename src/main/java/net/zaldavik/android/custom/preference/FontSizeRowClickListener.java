/*
 * Row click handler for the font-size list. Tapping the row that is already the saved default
 * clears the pick to -2, so Confirm changes nothing. Tapping another row records it, drops
 * defaultIndex to -1 so only the new row shows checked, and redraws the list. Example: with
 * defaultIndex 2, tapping row 3 gives clickedPosition 3 and defaultIndex -1.
 */
package net.zaldavik.android.custom.preference;

import android.view.View;

class FontSizeRowClickListener implements View.OnClickListener {
    public final FontSizeAdapter adapter;
    public final int position;

    public FontSizeRowClickListener(FontSizeAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        FontSizeListPreference preference = adapter.preference;
        preference.clickedPosition = position;
        if (preference.clickedPosition == preference.defaultIndex) {
            preference.clickedPosition = -2;
        } else {
            preference.defaultIndex = -1;
            adapter.notifyDataSetChanged();
        }
    }
}
