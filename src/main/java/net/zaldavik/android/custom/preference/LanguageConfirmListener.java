/*
 * Confirm handler for the language dialog. With a pick, it takes the language name from
 * R.array.languages at clickedPosition and sets it as value and summary. It then saves the index
 * under "key_language_support" and applies it through setAppLanguage. Finally it restarts at
 * ZaldaVikSplashScreen in a cleared task. Without a pick it only dismisses the dialog.
 */
package net.zaldavik.android.custom.preference;

import android.content.Intent;
import android.view.View;

import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.R;
import net.zaldavik.android.ZaldaVikSplashScreen;

class LanguageConfirmListener implements View.OnClickListener {
    public final LanguageListPreference preference;

    public LanguageConfirmListener(LanguageListPreference preference) {
        this.preference = preference;
    }

    @Override
    public final void onClick(View view) {
        if (preference.clickedPosition != -2) {
            String[] font_size_label = preference.getContext().getResources().getStringArray(R.array.languages);
            int iSelectedLanguage_l = 0;
            // Example: with twelve names, clickedPosition 3 picks the fourth name, while an
            // out-of-range position falls back to the first.
            if (preference.clickedPosition >= 0 && preference.clickedPosition < font_size_label.length)
                iSelectedLanguage_l = preference.clickedPosition;
            String strFontsize_l = font_size_label[iSelectedLanguage_l];
            preference.setValue(strFontsize_l);

            String[] font_size_label2 = preference.getContext().getResources().getStringArray(R.array.languages);
            int iSelectedLanguage2_l = 0;
            if (preference.clickedPosition >= 0 && preference.clickedPosition < font_size_label2.length)
                iSelectedLanguage2_l = preference.clickedPosition;
            String strFontsize2_l = font_size_label2[iSelectedLanguage2_l];
            preference.setSummary(strFontsize2_l);

            // The saved row index is what LanguageListPreference.onClick reads back as
            // defaultIndex the next time the dialog opens.
            ChildSettingPreference.putIntPref(ChildSettingPreference.activity, preference.clickedPosition, "key_language_support");
            ChildSettingPreference.setAppLanguage(ChildSettingPreference.activity, preference.clickedPosition, true);
            preference.languageDialog.dismiss();
            Intent intent = new Intent(ChildSettingPreference.activity, ZaldaVikSplashScreen.class);
            // NEW_TASK with CLEAR_TASK removes the existing activities, so the app's screens are
            // built again from the splash screen under the newly applied language.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ChildSettingPreference.activity.startActivity(intent);
            // Finishes the settings activity held in the static ChildSettingPreference.activity
            // after the restart is launched.
            ChildSettingPreference.activity.finish();
        } else {
            preference.languageDialog.dismiss();
        }
    }
}
