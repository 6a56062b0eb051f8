/*
 * Cancel handler for the language dialog: closes it and resets clickedPosition to -2, the value
 * LanguageConfirmListener treats as no selection.
 */
package net.zaldavik.android.custom.preference;

import android.view.View;

class LanguageCancelListener implements View.OnClickListener {
    public final LanguageListPreference preference;

    public LanguageCancelListener(LanguageListPreference preference) {
        this.preference = preference;
    }

    @Override
    public final void onClick(View view) {
        preference.languageDialog.dismiss();
        preference.clickedPosition = -2;
    }
}
