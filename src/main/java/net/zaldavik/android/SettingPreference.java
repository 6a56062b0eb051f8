package net.zaldavik.android;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Top screen of the settings (CommonSettingActivityNew): one entry per settings screen, account,
 * emergency contact, appearance and notifications. Each entry names ChildSettingPreference as its
 * fragment; its key, also given as the "preferenceTitle" extra, tells ChildSettingPreference which
 * preferences to show. CommonSettingActivityNew opens the entries in onPreferenceStartFragment.
 */
public class SettingPreference extends PreferenceFragmentCompat {

    /**
     * The hosting settings activity, set by CommonSettingActivityNew when it adds this screen.
     */
    public CommonSettingActivityNew activity;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.setting_preference, rootKey);
    }
}
