/*
 * Confirm handler for the font-size dialog. When a row was picked, it turns clickedPosition into
 * the numeric size from entryValues. It stores that size's label as the preference value and
 * summary, and saves the number under "key_font_size". The dialog is dismissed either way.
 */
package net.zaldavik.android.custom.preference;

import android.util.Log;
import android.view.View;

import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.LogWriter;

class FontSizeConfirmListener implements View.OnClickListener {
    public final FontSizeListPreference preference;
    public final CharSequence[] entryValues;

    public FontSizeConfirmListener(FontSizeListPreference preference, CharSequence[] entryValues) {
        this.preference = preference;
        this.entryValues = entryValues;
    }

    @Override
    public final void onClick(View view) {
        if (preference.clickedPosition != -2) {
            // Remains -1 if clickedPosition is past the end of entryValues; resolveFontSize then
            // finds no match and returns the label at index 0.
            int getFontSize_p = -1;
            // Equivalent to reading entryValues[clickedPosition] with a bounds check, since the
            // loop stops at the first equal index.
            for (int j = 0; j < entryValues.length; j++) {
                if(LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG," getPersistedString " + j + " clickedPosition:: "+preference.clickedPosition);
                }
                if (j == preference.clickedPosition) {
                    // Entry values must be decimal integer strings, or parseInt throws
                    // NumberFormatException out of the click handler.
                    getFontSize_p = Integer.parseInt(String.valueOf(entryValues[j]));
                    break;
                }
            }
            if(LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG," getPersistedString "+getFontSize_p);
            }
            // The preference value becomes the label text, not the number; the number itself is
            // persisted separately two lines below.
            preference.setValue(FontSizeListPreference.resolveFontSize(preference, getFontSize_p));
            preference.setSummary(FontSizeListPreference.resolveFontSize(preference, getFontSize_p));
            ChildSettingPreference.putIntPref(FamilyContant.appContext, getFontSize_p, "key_font_size");
        }
        preference.fontSizeDialog.dismiss();
    }
}
