/*
 * Cancel handler for the font-size dialog: closes it and puts clickedPosition back to -2, the
 * value FontSizeConfirmListener treats as no selection.
 */
package net.zaldavik.android.custom.preference;

import android.view.View;

class FontSizeCancelListener implements View.OnClickListener {
    public final FontSizeListPreference preference;

    public FontSizeCancelListener(FontSizeListPreference preference) {
        this.preference = preference;
    }

    @Override
    public final void onClick(View view) {
        preference.fontSizeDialog.dismiss();
        preference.clickedPosition = -2;
    }
}
