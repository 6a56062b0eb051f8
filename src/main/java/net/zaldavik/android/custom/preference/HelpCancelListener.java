/*
 * Cancel handler for the help-message dialog: closes it and leaves the stored text untouched.
 */
package net.zaldavik.android.custom.preference;

import android.view.View;

class HelpCancelListener implements View.OnClickListener {
    public final HelpEditTextPreference preference;

    public HelpCancelListener(HelpEditTextPreference preference) {
        this.preference = preference;
    }

    @Override
    public final void onClick(View view) {
        preference.helpDialog.dismiss();
    }
}
