/*
 * Handles a pick from a list dialog of contact strings. The chosen entry always becomes the
 * fragment's contact, but it is written to the key_contact preference and the summaries are
 * refreshed only when it passes isValidPhone. The dialog is then dismissed.
 */
package net.zaldavik.android;

import android.content.DialogInterface;
import android.util.Log;

import net.zaldavik.android.monitor.util.LogWriter;

class ChildSettingPreference$15 implements DialogInterface.OnClickListener
{
    public final ChildSettingPreference preference;
    /**
     * Indexed by the which argument of onClick, so its order must match the items shown in the
     * dialog.
     */
    public final String[] items;
    
    public ChildSettingPreference$15(final ChildSettingPreference settings, final String[] items) {
        this.preference = settings;
        this.items = items;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final String s = this.items[which];
        final ChildSettingPreference preference = this.preference;
        preference.contact = s;
        if (ChildSettingPreference.isValidPhone(s)) {
            ChildSettingPreference.putStringPref(ChildSettingPreference.activity, "key_contact", preference.contact);
            preference.updateSummaries();
        }
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "contact in summary : " + preference.contact);
        }
        dialogInterface.dismiss();
    }
}
