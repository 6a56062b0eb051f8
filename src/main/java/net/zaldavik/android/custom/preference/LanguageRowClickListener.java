/*
 * Row click handler for the language list. Tapping the row that is the saved default clears the
 * pick to -2, so Confirm only dismisses. Tapping another row records it, sets defaultIndex to -1
 * so only the new row is checked, and redraws the list. Example: defaultIndex 0, tap row 4 gives
 * clickedPosition 4.
 */
package net.zaldavik.android.custom.preference;

import android.view.View;

class LanguageRowClickListener implements View.OnClickListener {
    public final LanguageAdapter adapter;
    public final int position;

    public LanguageRowClickListener(LanguageAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        LanguageListPreference preference = adapter.preference;
        preference.clickedPosition = position;
        if (preference.clickedPosition == preference.defaultIndex) {
            preference.clickedPosition = -2;
        } else {
            preference.defaultIndex = -1;
            adapter.notifyDataSetChanged();
        }
    }
}
