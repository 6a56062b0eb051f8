/*
 * Builds one of four settings sub-screens from a single preference XML, picked by the
 * preferenceTitle argument, by hiding the other screens' preferences and wiring listeners only on
 * the visible ones. Values are read from the private SettingPreference shared-preferences file
 * into fields, shown through updateSummaries, and written back by onPreferenceChange or by
 * click-driven dialogs for contact, notification title, theme and ringtone. Admin actions store
 * the typed password in Config and run an AsyncTask whose 200 result unlocks them. The static
 * activity field, set in onCreatePreferences, must be assigned before any helper, dialog or task
 * here runs.
 */
package net.zaldavik.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Arrays;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.custom.preference.FontSizeListPreference;
import net.zaldavik.android.custom.preference.HelpEditTextPreference;
import net.zaldavik.android.custom.preference.LanguageListPreference;
import net.zaldavik.android.custom.preference.LightListPreference;
import net.zaldavik.android.custom.preference.PanicTimeOutListPreference;
import net.zaldavik.android.custom.preference.SpeedUnitListPreference;
import net.zaldavik.android.custom.preference.VibrateListPreference;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.PermissionManager;

/**
 * Acts as both the click and the change listener for its preferences; each callback dispatches on
 * the preference key string, so the keys here must match those in child_settings_prefs.
 */
public class ChildSettingPreference extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Static, so it is shared by every instance; it is reassigned each time onCreatePreferences
     * runs and is the context used by every dialog, preference helper call and task in this class.
     */
    public static FragmentActivity activity;
    public HelpEditTextPreference panicButtonPref;
    public PanicTimeOutListPreference panicTimePref;
    public Preference contactPref;
    public SwitchPreferenceCompat phoneEnablePref;
    public Preference ringtonePref;
    public Preference adminSettingPref;
    public Preference changePasswordPref;
    public Preference deleteAccountPref;
    public SwitchPreferenceCompat parentModePref;
    public SwitchPreferenceCompat messageNotificationPref;
    public SwitchPreferenceCompat checkinNotificationPref;
    public SwitchPreferenceCompat geofenceNotificationPref;
    public SwitchPreferenceCompat speedNotificationPref;
    public VibrateListPreference vibratePreference;
    public LightListPreference ledPreference;
    public SwitchPreferenceCompat turnOnScreenPref;
    public SwitchPreferenceCompat mediaDownloadPref;
    public FontSizeListPreference fontSizePreference;
    public LanguageListPreference languagePreference;
    public SpeedUnitListPreference speedUnitPreference;
    /**
     * Panic timeout in seconds, default 10; the summary shows it as, e.g., "10 sec".
     */
    public int panicTimeSeconds;
    /**
     * Stored font-size value (default 14), not a list position; getFontSizeLabel maps it to a
     * title through the values array.
     */
    public int fontSizeIndex;
    /**
     * Theme id taken from the tag of the colour clicked in ColorChooserDialog; it is saved only
     * when the user confirms the restart.
     */
    public int appTheme;
    public int speedUnitIndex;
    public String panicButton;
    public boolean phoneEnabled;
    /**
     * Emergency contact number; when nothing is stored it holds the new_member_name_not_provided
     * string, which showContactDialog treats as empty.
     */
    public String contact;
    /**
     * Appended to the contact summary in parentheses when non-empty; updateSummaries calls isEmpty
     * on it, so it must never be null.
     */
    public String contactName;
    public boolean messageNotificationOn;
    public boolean checkinNotificationOn;
    public boolean geofenceNotificationOn;
    public boolean speedNotificationOn;
    /**
     * Vibrate and LED values are positions from findIndexOfValue, so -1 is possible; the summary
     * helpers fall back to the first title for any out-of-range value.
     */
    public int vibrateIndex;
    public int ledIndex;
    public boolean mediaDownloadOn;
    public int languageIndex;
    /**
     * Mirrors the Config flag isadminmodeenable; it changes here only when disabling through the
     * switch or after ValidatePasswordRequest gets a 200 result.
     */
    public boolean adminMode;
    public String notificationTitle;
    /**
     * Stored ringtone URI string; whether it is null, empty or set decides what the ringtone
     * picker is told is currently selected.
     */
    public String ringtone;
    /**
     * Set from the needToOpenContact argument; when true, onViewCreated opens the contact dialog.
     */
    public boolean openContactOnCreate;

    /**
     * Returns the system default notification sound URI as a string; getRingtone substitutes it
     * for the stored value "default", and onCreatePreferences uses it as the ringtone default.
     */
    public static String getDefaultRingtoneUri() {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "PlayRingTone :: PlayRingTone Start >>");
        }
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "PlayRingTone :: PlayRingTone End <<" + defaultRingtoneUri);
        }
        return defaultRingtoneUri.toString();
    }

    /**
     * Strips the directories and everything from the first dot, e.g. "/media/audio/Ping.ogg" gives
     * "Ping" and "a.b.ogg" gives "a"; an empty input, a name with no dot, or an exception yields
     * "".
     */
    public static String getRingtoneName(String file) {
        String strRingName = "";
        if (!TextUtils.isEmpty(file)) {
            try {
                file = new File(file).getName();
                if (file.contains(".")) {
                    strRingName = file.substring(0, file.indexOf("."));
                }
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }
        return strRingName;
    }

    /**
     * The typed getters and setters below all use the private SharedPreferences file named
     * SettingPreference; the getters return the default when the read throws, e.g. a
     * ClassCastException when the key holds a value of another type.
     */
    public static String getStringPref(Context context, String key, String defaultValue) {
        try {
            return context.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE).getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * getter called right after sees the new value.
     */
    public static void putStringPref(Context context, String key, String value) {
        context.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        context.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        try {
            return context.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * Parameter order is (context, default, key), unlike the string and boolean helpers, which
     * take (context, key, default).
     */
    public static int getIntPref(Context context, int defaultValue, String key) {
        try {
            return context.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE).getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * Takes the value before the key, the reverse of putStringPref and putBooleanPref.
     */
    public static void putIntPref(Context context, int value, String key) {
        context.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    /**
     * Reads the admin flag from Config on each call; callers use it to skip the password dialog.
     */
    public static boolean isAdminMode() {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "Admin mode : " + Config.getBooleanSafe("isadminmodeenable"));
        }
        return Config.getBooleanSafe("isadminmodeenable");
    }

    /**
     * Requires the whole string to match the platform PHONE pattern and to be 7 to 15 characters
     * long inclusive; an empty string fails, and "12345" fails on length even if the pattern
     * matches.
     */
    public static boolean isValidPhone(String phone) {
        return android.util.Patterns.PHONE.matcher(phone).matches()
                && phone.length() >= 7
                && phone.length() <= 15;
    }

    /**
     * Maps a language-list position to a locale code for Helper.setLanguage: 0 passes null, 1 to
     * 11 pass the codes below, and any other index changes nothing.
     */
    public static void setAppLanguage(Context context, int index, boolean needToRestart) {

        if (index == 0) {
            Helper.setLanguage(context, null, needToRestart);
        }
        if (index == 1) {
            Helper.setLanguage(context, "en", needToRestart);
        } else if (index == 2) {
            Helper.setLanguage(context, "ko", needToRestart);
        } else if (index == 3) {
            Helper.setLanguage(context, "fr", needToRestart);
        } else if (index == 4) {
            Helper.setLanguage(context, "es", needToRestart);
        } else if (index == 5) {
            Helper.setLanguage(context, "zh_CN", needToRestart);
        } else if (index == 6) {
            Helper.setLanguage(context, "zh_TW", needToRestart);
        } else if (index == 7) {
            Helper.setLanguage(context, "de", needToRestart);
        } else if (index == 8) {
            Helper.setLanguage(context, "it", needToRestart);
        } else if (index == 9) {
            Helper.setLanguage(context, "ja", needToRestart);
        } else if (index == 10) {
            Helper.setLanguage(context, "pt", needToRestart);
        } else if (index == 11) {
            Helper.setLanguage(context, "ru", needToRestart);
        }
    }

    /**
     * Reads key_ringtone_pref directly, with "default" as its default, rather than the ringtone
     * field; any stored string other than the two sentinels, such as a picked content URI, is
     * returned unchanged.
     */
    public static String getRingtone(Context context) {
        String ringtoneUri = context.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE)
                .getString("key_ringtone_pref", "default");

        // "default" maps to the system notification sound, "silence" to no sound
        if (ringtoneUri.equals("default")) {
            ringtoneUri = getDefaultRingtoneUri();
        } else if (ringtoneUri.equals("silence")) {
            ringtoneUri = null;
        }
        if (LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "setting : getRingtone : " + ringtoneUri);
        return ringtoneUri;
    }

    /**
     * Dispatches on the clicked preference's key and always returns true, marking every click as
     * handled whether or not a branch matched.
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("key_admin_setting")) {
            AnalyticsHelper.logEvent2(activity, "Admin_Settings", null);
            // When admin mode is already on, the password check is skipped; otherwise
            // showPasswordDialog(false) goes through sendAuthRequest, which opens the same screen
            // on success.
            if (isAdminMode()) {
                Intent familyViewIntent = new Intent(activity, MembersListMultipurposeActivityNew.class);
                familyViewIntent.putExtra(FamilyContant.tag, "AdminSettings");
                startActivity(familyViewIntent);
            } else {
                showPasswordDialog(false);
            }
        } else if (preference.getKey().equals("change_password")) {
            AnalyticsHelper.logEvent2(activity, "Change_Password", null);
            startActivity(new Intent(activity, ChangeFamilyPasswordActivityNew.class));
        } else if (preference.getKey().equals("delete_account")) {
            // Same gate as admin settings; here showPasswordDialog(true) makes sendAuthRequest
            // open DeleteAccountActivity on success.
            if (isAdminMode()) {
                Intent familyViewIntent = new Intent(activity, DeleteAccountActivity.class);
                startActivity(familyViewIntent);
            } else {
                showPasswordDialog(true);
            }
        } else if (preference.getKey().equals("key_parent_mode")) {
            // Resets the switch to the current state before acting, so the toggle only moves when
            // updateSummaries later reflects a real change of adminMode.
            parentModePref.setChecked(adminMode);
            // Disabling needs no password and takes effect at once; enabling goes through the
            // password dialog and ValidatePasswordRequest.
            if (adminMode) {
                AnalyticsHelper.logEvent2(activity, "Admin_Mode_Disabled", null);
                adminMode = false;
                DatabaseInterface.setAdminMode(Config.getFamilyId(), adminMode);
                updateSummaries();
            } else {
                LayoutInflater inflater = LayoutInflater.from(activity);
                @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.alert_enter_admin_password, null);

                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
                alertDialogBuilder.setView(layout);

                EditText adminPasswordEditText = layout.findViewById(R.id.uEditText);
                Button cancelButton = layout.findViewById(R.id.cancelButton);
                Button okButton = layout.findViewById(R.id.okButton);
                TextView uCurrentEmailIdTextView = layout.findViewById(R.id.uCurrentEmailId);
                TextView textViewTitle = layout.findViewById(R.id.uTextView);
                TextView textViewSubTitle = layout.findViewById(R.id.uTextView1);
                TextInputLayout passwordTextInput = layout.findViewById(R.id.uPasswordTextField);

                textViewTitle.setText(getString(R.string.admin_mode_password));
                textViewSubTitle.setVisibility(View.VISIBLE);

                uCurrentEmailIdTextView.setText(Config.getString("emailid"));
                okButton.setText(getString(R.string.button_enable));

                adminPasswordEditText.setSingleLine(true);
                adminPasswordEditText.setHint(getString(R.string.enter_password));
                adminPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCancelable(false);
                okButton.setOnClickListener(v -> {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(adminPasswordEditText.getWindowToken(), 0);
                    String adminPassword = adminPasswordEditText.getText().toString();
                    if (TextUtils.isEmpty(adminPassword)) {
                        passwordTextInput.setError(getString(R.string.entermypassword));
                        passwordTextInput.setBoxStrokeColor(
                                ContextCompat.getColor(activity, R.color.red));
                    } else {
                        // The password is put into Config before any request starts; the dialog is
                        // dismissed even when connectivityListener is null and no request is sent.
                        Config.setString("adminpassword", adminPassword);
                        if (CallService.connectivityListener != null) {
                            if (Connectivity.isConnected(activity)) {
                                new ValidatePasswordRequest().execute();
                            } else {
                                Helper.showSettingsDialog(activity);
                            }
                        }
                        alertDialog.dismiss();
                    }
                });
                cancelButton.setOnClickListener(v -> alertDialog.dismiss());
                alertDialog.show();
            }
        } else if (preference.getKey().equals("key_app_theme")) {
            ColorChooserDialog dialog = new ColorChooserDialog(activity);
            dialog.setTitle(R.string.app_theme);
            // Runs when a colour is picked; the clicked view's tag must hold an Integer, or the
            // cast throws.
            dialog.colorListener = v -> {
                appTheme = (int) v.getTag();
                // Compares the pick against the saved theme (default 301), so picking the current
                // theme only shows a notice instead of offering a restart.
                int currentTheme = CommonSettingsActivity.getIntPref(activity, 301, "key_app_theme");
                if (LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.DEBUG, "appTheme : " + appTheme + " , current appTheme : " + currentTheme);
                if (appTheme != currentTheme) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.app_needs_to_are_you_restart);
                    // The theme is saved only here, when the restart is confirmed; every tracked
                    // FamilyViewActivity instance is finished, the splash screen is started, and
                    // this activity finishes.
                    builder.setPositiveButton(R.string.restart_now, (dialog1, which) -> {
                        int r = appTheme;
                        putIntPref(activity, r, "key_app_theme");
                        dialog1.dismiss();

                        if (FamilyViewActivity.activeInstances != null) {
                            for (int i = 0; i < FamilyViewActivity.activeInstances.size(); i++) {
                                ((Activity) FamilyViewActivity.activeInstances.elementAt(i)).finish();
                            }
                        }
                        Intent settingIntent = new Intent(activity, ZaldaVikSplashScreen.class);
                        startActivity(settingIntent);
                        activity.finish();
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.theme_is_already_set);
                    builder.setPositiveButton(getString(R.string.res_log_ok),
                            (dialog12, which) -> dialog12.cancel());
                    builder.create().show();
                }
            };
            dialog.show();
        } else if (preference.getKey().equals("key_contact")) {
            showContactDialog();
        } else if (preference.getKey().equals("key_notification_title")) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.alert_with_edittext, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setView(layout);
            builder.setTitle(getString(R.string.title));

            final EditText editBox = layout.findViewById(R.id.uEditText);

            // Pre-fills the editor with the current title; the OK handler saves whatever text is
            // present, including an empty string.
            if (notificationTitle != null)
                editBox.setText(notificationTitle);

            builder.setCancelable(false);
            builder.setPositiveButton(R.string.res_log_ok,
                    (dialog, which) -> {
                        notificationTitle = editBox.getText().toString();
                        if (LogWriter.isLoggable(Log.DEBUG)) {
                            LogWriter.log(Log.DEBUG, "title in summary : " + notificationTitle);
                        }
                        putStringPref(activity, "key_notification_title", notificationTitle);
                        updateSummaries();
                    });

            builder.setNegativeButton(R.string.res_log_cancel,
                    (dialog, which) -> dialog.cancel());

            AlertDialog editDialog = builder.create();
            editDialog.show();
        } else if (preference.getKey().equals("key_panic_button")) {
            // Loads the current panic text into the edit preference so its dialog opens with the
            // stored value; the new value arrives through onPreferenceChange.
            panicButtonPref.setText(panicButton);
        } else if (preference.getKey().equals("key_ringtone_pref")) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            // Tells the picker what is selected now: a null field selects the system default
            // notification URI, an empty string passes a null URI, and anything else is parsed as
            // a URI.
            if (ringtone != null) {

                if (ringtone.length() == 0)
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                else
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }
            // Started from the activity, not the fragment, so the picked ringtone is delivered to
            // the activity's onActivityResult with request code 143.
            activity.startActivityForResult(intent, 143);
        }
        return true;
    }

    /**
     * Shared password prompt for the admin-settings and delete-account clicks; isDelete is carried
     * into sendAuthRequest to choose which screen opens after a 200 result.
     */
    public final void showPasswordDialog(final boolean isDelete) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.alert_enter_admin_password, null);

        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
        alertDialogBuilder.setView(layout);

        final EditText adminPasswordEditText = layout.findViewById(R.id.uEditText);
        Button cancelButton = layout.findViewById(R.id.cancelButton);
        Button okButton = layout.findViewById(R.id.okButton);
        TextView uCurrentEmailIdTextView = layout.findViewById(R.id.uCurrentEmailId);
        TextInputLayout passwordTextInput = layout.findViewById(R.id.uPasswordTextField);

        uCurrentEmailIdTextView.setText(Config.getString("emailid"));

        adminPasswordEditText.setSingleLine(true);
        adminPasswordEditText.setHint(getString(R.string.enter_password));
        adminPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        okButton.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(adminPasswordEditText.getWindowToken(), 0);
            String adminPassword = adminPasswordEditText.getText().toString();
            // An empty entry marks the field with a red error; the layout's own buttons never
            // dismiss the dialog by themselves, so it stays open until a non-empty password is
            // entered or cancel is pressed.
            if (TextUtils.isEmpty(adminPassword)) {
                passwordTextInput.setError(getString(R.string.entermypassword));
                passwordTextInput.setBoxStrokeColor(ContextCompat.getColor(activity, R.color.red));
            } else {
                Config.setString("adminpassword", adminPassword);
                // Without a connectivityListener no request is made, yet the dialog still closes
                // below.
                if (CallService.connectivityListener != null) {
                    if (Connectivity.isConnected(activity)) {
                        new sendAuthRequest(isDelete).execute();
                    } else {
                        Helper.showSettingsDialog(activity);
                    }
                }
                alertDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.show();
    }

    /**
     * Reuses the admin-password layout for the emergency contact, hiding its email line and its
     * own buttons so that the builder's OK, neutral (pick from contacts) and cancel buttons drive
     * the dialog.
     */
    public final void showContactDialog() {

        LayoutInflater inflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.alert_enter_admin_password, null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setView(layout);

        final EditText editBox = layout.findViewById(R.id.uEditText);
        Button cancelButton = layout.findViewById(R.id.cancelButton);
        Button okButton = layout.findViewById(R.id.okButton);

        TextView uCurrentEmailIdTextView = layout.findViewById(R.id.uCurrentEmailId);
        TextView textViewTitle = layout.findViewById(R.id.uTextView);
        TextView textViewSubTitle = layout.findViewById(R.id.uTextView1);
        TextInputLayout contactInputLayout = layout.findViewById(R.id.uPasswordTextField);
        ImageView topImage = layout.findViewById(R.id.uTextView2);
        topImage.setImageResource(R.drawable.ic_admin_contact_dialog_background);

        textViewTitle.setText(R.string.res_action_emergency_contact);
        textViewSubTitle.setVisibility(View.VISIBLE);
        textViewSubTitle.setText(R.string.store_emergency_contact_details);

        uCurrentEmailIdTextView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);

        editBox.setHint(R.string.add_contacts);
        editBox.setInputType(InputType.TYPE_CLASS_PHONE);

        // The placeholder string set in onCreatePreferences means there is no contact, so the
        // field is cleared instead of showing it.
        if (!TextUtils.isEmpty(contact)) {
            if (!contact.equalsIgnoreCase(getString(R.string.new_member_name_not_provided)))
                editBox.setText(contact);
            else
                editBox.setText("");
        }
        builder.setCancelable(false).setPositiveButton(R.string.res_log_ok,
                (dialog, which) -> {
                    contact = editBox.getText().toString();
                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "contact in summary : " + contact + "\nisValid : " + isValidPhone(contact) + "\nContact in pref : " + getStringPref(activity, "key_contact", "0"));
                    }
                    // An empty string never passes isValidPhone, so this branch is taken only for
                    // empty text; any non-empty text goes to the save path.
                    if (!isValidPhone(contact) && TextUtils.isEmpty(contact)) {
                        contactInputLayout.setError("Empty field");
                        contactInputLayout.setBoxStrokeColor(ContextCompat.getColor(activity, R.color.red));
                    } else {
                        // Writes only when the text differs, ignoring case, from the stored
                        // contact (read with default "0"); a new number clears the stored contact
                        // name, so the summary then shows just the number.
                        if (!contact.equalsIgnoreCase(getStringPref(activity, "key_contact", "0"))) {
                            contactName = "";
                            LogWriter.log(Log.DEBUG, "contactName : " + contactName);
                            putStringPref(activity, "key_contact", contact);
                            putStringPref(activity, "key_contact_name", contactName);
                            updateSummaries();
                            Bundle params = new Bundle();
                            params.putString("contact_name", contactName);
                            AnalyticsHelper.logEvent2(activity, "Emergency_Contact_Added", params);
                        }
                        dialog.cancel();
                    }
                }).
                setNeutralButton(R.string.res_gen_contact_empty,
                        (dialog, which) -> {
                            // Without contacts permission this only requests it; the picker is
                            // started through Helper only when the permission is already held.
                            if (!PermissionManager.hasContactsPermission(activity)) {

                                PermissionManager.requestContactsPermission(activity);
                            } else {
                                Helper.getInstance().createStartIntent(activity);
                            }
                        }).
                setNegativeButton(R.string.res_log_cancel, (dialog, which) -> dialog.cancel())
                .show();
    }

    /**
     * Only delegates to the base class, which opens the dialog for dialog-based preferences such
     * as the edit and list preferences on these screens.
     */
    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        super.onDisplayPreferenceDialog(preference);
    }

    /**
     * Pushes the field values into the summaries and checked states of all preferences, including
     * those hidden on the current sub-screen, so every preference field and contactName must be
     * non-null; the ringtone is read from storage rather than from the ringtone field.
     */
    public final void updateSummaries() {
        updateFontSizeSummary();
        speedUnitPreference.setSummary(getSpeedUnitLabel(speedUnitIndex));
        panicButtonPref.setSummary(panicButton);
        panicTimePref.setSummary(panicTimeSeconds + " sec");
        phoneEnablePref.setSummary(R.string.setting_auto_answer_phone_summary);
        // For example, contact "5551234" with name "Home" shows "5551234 (Home)", while an empty
        // name shows the number alone.
        contactPref.setSummary(contactName.isEmpty() ? contact : contact + " (" + contactName + ")");
        ledPreference.setSummary(getLedSummary(ledIndex));
        vibratePreference.setSummary(getVibrateSummary(vibrateIndex));
        mediaDownloadPref.setChecked(mediaDownloadOn);
        parentModePref.setChecked(adminMode);
        parentModePref.setSummary(adminMode ? getString(R.string.admin_mode_enable) : getString(R.string.admin_mode_disable));

        // Stays "Default" when getRingtone returns null (silence) or an empty string; otherwise it
        // is replaced by a name looked up from the URI.
        String ringtoneName = "Default";
        String mRingtoneDefaultValue = "Default";

        if (!TextUtils.isEmpty(getRingtone(activity))) {
            Uri uri = Uri.parse(getRingtone(activity));
            ContentResolver contentResolver = FamilyContant.appContext.getContentResolver();

            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            String filePath = "";
            Cursor cursor = null;
            try {
                // Asks the content provider for the file-path column of the ringtone URI; an
                // exception here, for example from an empty cursor, is logged and leaves filePath
                // empty.
                cursor = contentResolver.query(uri, filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                }
            } catch (Exception e) {
                LogWriter.logException(e);

            } finally {

                // The cursor is closed on every path, including after an exception.
                if (cursor != null) {
                    cursor.close();

                }
            }


            ringtoneName = getRingtoneName(filePath);
            LogWriter.log(Log.DEBUG, "Ringtone name 1 : " + ringtoneName);
            // When the path gave no name, the text from the last slash of the stored URI is tried
            // instead; it yields a name only if that text contains a dot.
            if (TextUtils.isEmpty(ringtoneName)) {
                ringtoneName = getRingtoneName(getRingtone(activity).substring(getRingtone(activity).lastIndexOf("/"), getRingtone(activity).length() - 1));
                LogWriter.log(Log.DEBUG, "Ringtone name 2 : " + ringtoneName);
            }
        }
        ringtonePref.setSummary(ringtoneName.isEmpty() ? mRingtoneDefaultValue : ringtoneName);
        // Records the resolved URI, or null for silence, as the preference's default value.
        ringtonePref.setDefaultValue(getRingtone(activity));
    }

    /**
     * Returns the vibrate title at vibrateIndex, or the first title when the index is out of
     * range, e.g. a -1 from findIndexOfValue.
     */
    private String getVibrateSummary(int vibrateIndex) {
        String[] strVibrate = getResources().getStringArray(R.array.vibrate_list_titles_array);
        String _strVibrateSummary = strVibrate[0];
        if (vibrateIndex >= 0 && vibrateIndex < strVibrate.length) {
            _strVibrateSummary = strVibrate[vibrateIndex];
        }
        return _strVibrateSummary;
    }

    /**
     * Same fallback rule as getVibrateSummary, applied to the LED titles array.
     */
    private String getLedSummary(int ledIndex) {
        String[] strLedArr = getResources().getStringArray(R.array.led_light_list_titles_array);
        String _strLedSummary = strLedArr[0];
        if (ledIndex >= 0 && ledIndex < strLedArr.length) {
            _strLedSummary = strLedArr[ledIndex];
        }
        return _strLedSummary;
    }

    private void updateFontSizeSummary() {
        fontSizePreference.setSummary(getFontSizeLabel(fontSizeIndex));
    }

    /**
     * Looks the stored value up in the values array and returns the title at the same position;
     * e.g. if "14" is the third value, the third title is returned, and a value missing from the
     * array maps to the first title.
     */
    public final String getFontSizeLabel(int fontIndex) {
        String[] strSize = getResources().getStringArray(R.array.fontsize_list_values_array);
        int indexOfFont = 0;
        if (Arrays.asList(strSize).contains(String.valueOf(fontIndex))) {
            indexOfFont = Arrays.asList(strSize).indexOf(String.valueOf(fontIndex));
        }
        String[] strFonts = getResources().getStringArray(R.array.fontsize_list_titles_array);
        String strFDefFont = strFonts[0];
        if (indexOfFont >= 0 && indexOfFont < strFonts.length) {
            strFDefFont = strFonts[indexOfFont];
        }
        LogWriter.log(Log.DEBUG, "Font :: strFontsize : " + strFDefFont);
        return strFDefFont;
    }

    /**
     * Title at languageIndex, or the first title when the index is out of range.
     */
    public final String getLanguageLabel(int languageIndex) {
        String[] strLanguages = getResources().getStringArray(R.array.language_list_titles_array);
        String strLanguageDefault = strLanguages[0];
        if (languageIndex >= 0 && languageIndex < strLanguages.length) {
            strLanguageDefault = strLanguages[languageIndex];
        }
        return strLanguageDefault;
    }

    /**
     * Same bounds rule, applied to the speed-unit titles.
     */
    private String getSpeedUnitLabel(int speedUnitIndex) {
        String[] strLanguages = getResources().getStringArray(R.array.speed_unit_list_titles_array);
        String strLanguageDefault = strLanguages[0];
        if (speedUnitIndex >= 0 && speedUnitIndex < strLanguages.length) {
            strLanguageDefault = strLanguages[speedUnitIndex];
        }
        return strLanguageDefault;
    }

    /** Hides the preferences that belong to the other sub-screens. */
    private static void hide(Preference... preferences) {
        // setVisible(false) hides each preference but keeps it in the hierarchy, so the fields
        // stay valid and updateSummaries can still set them.
        for (Preference preference : preferences) {
            preference.setVisible(false);
        }
    }

    /**
     * Requires fragment arguments, because getArguments() is dereferenced directly;
     * preferenceTitle picks the sub-screen, and an unrecognised value hides nothing except the
     * theme entry.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        String preferenceTitle = getArguments().getString("preferenceTitle", "");

        openContactOnCreate = getArguments().getBoolean("needToOpenContact", false);
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "onCreatePreferences" + preferenceTitle + " needtoOpen >>> " + openContactOnCreate);
        }
        // Must be assigned before the reads below and before any listener runs, because every
        // preference helper call and dialog here uses this static field.
        activity = getActivity();
        // The XML holds the preferences of all sub-screens; the casts below must match the types
        // declared there, or a ClassCastException is thrown.
        setPreferencesFromResource(R.xml.child_settings_prefs, rootKey);
        parentModePref = (SwitchPreferenceCompat) findPreference("key_parent_mode");
        adminSettingPref = findPreference("key_admin_setting");
        changePasswordPref = findPreference("change_password");
        deleteAccountPref = findPreference("delete_account");
        panicButtonPref = (HelpEditTextPreference) findPreference("key_panic_button");
        panicTimePref = (PanicTimeOutListPreference) findPreference("key_panic_time");
        contactPref = findPreference("key_contact");
        phoneEnablePref = (SwitchPreferenceCompat) findPreference("key_phone_enable");
        fontSizePreference = (FontSizeListPreference) findPreference("key_font_size");
        languagePreference = (LanguageListPreference) findPreference("key_language_support");
        speedUnitPreference = (SpeedUnitListPreference) findPreference("key_speed_unit");
        mediaDownloadPref = (SwitchPreferenceCompat) findPreference("key_media_download_enable");
        messageNotificationPref = (SwitchPreferenceCompat) findPreference("key_message_notification");
        checkinNotificationPref = (SwitchPreferenceCompat) findPreference("key_checkin_notification");
        geofenceNotificationPref = (SwitchPreferenceCompat) findPreference("key_geofence_notification");
        speedNotificationPref = (SwitchPreferenceCompat) findPreference("key_speed_notification");
        ringtonePref = findPreference("key_ringtone_pref");
        vibratePreference = (VibrateListPreference) findPreference("key_vibration");
        ledPreference = (LightListPreference) findPreference("key_led_pref");
        turnOnScreenPref = (SwitchPreferenceCompat) findPreference("key_turn_on_screen");
        Preference themePref = findPreference("key_app_theme");
        // Visible only on the appearance screen, but its click listener is set on every screen.
        themePref.setVisible(preferenceTitle.equals("appearance_pref_screen"));
        themePref.setOnPreferenceClickListener(this);

        // Each branch hides the preferences of the other three sub-screens, so the rest form the
        // screen that is shown.
        if (preferenceTitle.equals("acc_pref_key")) {
            hide(panicButtonPref, panicTimePref, contactPref, phoneEnablePref, fontSizePreference,
                    languagePreference, speedUnitPreference, mediaDownloadPref, messageNotificationPref,
                    checkinNotificationPref, geofenceNotificationPref, speedNotificationPref, ringtonePref,
                    vibratePreference, ledPreference, turnOnScreenPref);
        } else if (preferenceTitle.equals("panic_pref_key")) {
            hide(parentModePref, adminSettingPref, changePasswordPref, deleteAccountPref,
                    fontSizePreference, languagePreference, speedUnitPreference, mediaDownloadPref,
                    messageNotificationPref, checkinNotificationPref, geofenceNotificationPref,
                    speedNotificationPref, ringtonePref, vibratePreference, ledPreference,
                    turnOnScreenPref);
        } else if (preferenceTitle.equals("appearance_pref_screen")) {
            hide(parentModePref, adminSettingPref, changePasswordPref, deleteAccountPref, panicButtonPref,
                    panicTimePref, contactPref, phoneEnablePref, messageNotificationPref,
                    checkinNotificationPref, geofenceNotificationPref, speedNotificationPref, ringtonePref,
                    vibratePreference, ledPreference, turnOnScreenPref);
        } else if (preferenceTitle.equals("notification_pref_screen")) {
            hide(parentModePref, adminSettingPref, changePasswordPref, deleteAccountPref, panicButtonPref,
                    panicTimePref, contactPref, phoneEnablePref, fontSizePreference, languagePreference,
                    speedUnitPreference, mediaDownloadPref);
        }
        // Defaults used when nothing is stored: panic 10 seconds, font value 14, speed unit and
        // language position 0, vibrate and LED position 1, and every switch on.
        panicTimeSeconds = getIntPref(activity, 10, "key_panic_time");
        fontSizeIndex = getIntPref(activity, 14, "key_font_size");
        speedUnitIndex = getIntPref(activity, 0, "key_speed_unit");
        panicButton = getStringPref(activity, "key_panic_button", getString(R.string.panic_dialog_message_1));
        phoneEnabled = getBooleanPref(activity, "key_phone_enable", true);
        mediaDownloadOn = getBooleanPref(activity, "key_media_download_enable", true);
        contact = getStringPref(activity, "key_contact", getString(R.string.new_member_name_not_provided));
        // Covers a stored empty string, which the default argument alone would not replace.
        if (TextUtils.isEmpty(contact)) {
            contact = getString(R.string.new_member_name_not_provided);
        }
        contactName = getStringPref(activity, "key_contact_name", "");
        messageNotificationOn = getBooleanPref(activity, "key_message_notification", true);
        checkinNotificationOn = getBooleanPref(activity, "key_checkin_notification", true);
        geofenceNotificationOn = getBooleanPref(activity, "key_geofence_notification", true);
        speedNotificationOn = getBooleanPref(activity, "key_speed_notification", true);
        vibrateIndex = getIntPref(activity, 1, "key_vibration");
        ledIndex = getIntPref(activity, 1, "key_led_pref");
        // The result is discarded; no field keeps the turn-on-screen value.
        getBooleanPref(activity, "key_turn_on_screen", true);
        notificationTitle = getStringPref(activity, "key_notification_title", "Kinwatch");
        ringtone = getStringPref(activity, "key_ringtone_pref", getDefaultRingtoneUri());
        languageIndex = getIntPref(activity, 0, "key_language_support");
        adminMode = isAdminMode();
        // Runs only after every field above is loaded, since it reads all of them.
        updateSummaries();
        // Listeners are attached only to the preferences visible on this sub-screen, so hidden
        // ones never reach the callbacks.
        if (preferenceTitle.equals("acc_pref_key")) {
            parentModePref.setChecked(adminMode);
            parentModePref.setDefaultValue(adminMode);
            parentModePref.setOnPreferenceClickListener(this);
            adminSettingPref.setOnPreferenceClickListener(this);
            changePasswordPref.setOnPreferenceClickListener(this);
            deleteAccountPref.setOnPreferenceClickListener(this);
        } else if (preferenceTitle.equals("panic_pref_key")) {
            panicButtonPref.setDefaultValue(panicButton);
            panicButtonPref.setSummary(panicButton);
            panicButtonPref.setOnPreferenceChangeListener(this);
            panicButtonPref.setOnPreferenceClickListener(this);
            panicTimePref.setValue(String.valueOf(panicTimeSeconds));
            panicTimePref.setOnPreferenceChangeListener(this);
            contactPref.setOnPreferenceClickListener(this);
            phoneEnablePref.setChecked(phoneEnabled);
            phoneEnablePref.setDefaultValue(phoneEnabled);
            phoneEnablePref.setOnPreferenceChangeListener(this);
        } else if (preferenceTitle.equals("appearance_pref_screen")) {
            fontSizePreference.setSummary(getFontSizeLabel(fontSizeIndex));
            fontSizePreference.setValue(getFontSizeLabel(fontSizeIndex));
            fontSizePreference.setOnPreferenceChangeListener(this);

            languagePreference.setSummary(getLanguageLabel(languageIndex));
            languagePreference.setValue(getLanguageLabel(languageIndex));
            languagePreference.setOnPreferenceChangeListener(this);

            speedUnitPreference.setValue(getSpeedUnitLabel(speedUnitIndex));
            speedUnitPreference.setOnPreferenceChangeListener(this);

            mediaDownloadPref.setChecked(mediaDownloadOn);
            mediaDownloadPref.setDefaultValue(mediaDownloadOn);
            mediaDownloadPref.setOnPreferenceChangeListener(this);

        } else if (preferenceTitle.equals("notification_pref_screen")) {
            messageNotificationPref.setChecked(messageNotificationOn);
            messageNotificationPref.setDefaultValue(messageNotificationOn);
            messageNotificationPref.setOnPreferenceChangeListener(this);

            checkinNotificationPref.setChecked(checkinNotificationOn);
            checkinNotificationPref.setDefaultValue(checkinNotificationOn);
            checkinNotificationPref.setOnPreferenceChangeListener(this);

            geofenceNotificationPref.setChecked(geofenceNotificationOn);
            geofenceNotificationPref.setDefaultValue(geofenceNotificationOn);
            geofenceNotificationPref.setOnPreferenceChangeListener(this);

            speedNotificationPref.setChecked(speedNotificationOn);
            speedNotificationPref.setDefaultValue(speedNotificationOn);
            speedNotificationPref.setOnPreferenceChangeListener(this);

            vibratePreference.setValue(getVibrateSummary(vibrateIndex));
            vibratePreference.setOnPreferenceChangeListener(this);

            ledPreference.setValue(getLedSummary(ledIndex));
            ledPreference.setOnPreferenceChangeListener(this);

            // Ringtone changes go through onPreferenceClick and the picker, not through a change
            // listener.
            ringtonePref.setOnPreferenceClickListener(this);
            turnOnScreenPref.setOnPreferenceChangeListener(this);

        }

    }

    @Override
    public final boolean onPreferenceChange(Preference _oPref, Object _oObject) {
        boolean isAnyProblemOccured = true;
        String _oValue = _oObject.toString();
        LogWriter.log(Log.DEBUG, "onPreferenceChange : " + _oValue);
        try {
            if (_oPref.getKey().equals("key_language_support")) {
                LogWriter.log(Log.DEBUG, "selected language : " + languageIndex + " new Value : " + languagePreference.findIndexOfValue(_oObject.toString()));
                // Compares positions so that reselecting the current language does nothing; a new
                // one is saved and applied, and the splash screen is started in a fresh task,
                // after which the early return skips updateSummaries.
                if (languageIndex != languagePreference.findIndexOfValue(_oObject.toString())) {
                    languageIndex = languagePreference.findIndexOfValue(_oObject.toString());
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "On pref click :: mSelectedLanguageIndex : " + languageIndex);
                    }
                    languagePreference.setSummary(getLanguageLabel(languageIndex));
                    languagePreference.setValue(getLanguageLabel(languageIndex));
                    putIntPref(activity, languageIndex, "key_language_support");
                    setAppLanguage(activity, languageIndex, true);
                    Intent settingIntent = new Intent(activity, ZaldaVikSplashScreen.class);
                    settingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settingIntent);
                    activity.finish();
                }
                return true;
            } else if (_oPref.getKey().equals("key_font_size")) {
                // The new value is the font-size value itself, e.g. "14"; non-numeric text throws
                // NumberFormatException, which is caught below so the change is rejected.
                fontSizeIndex = Integer.valueOf(_oObject.toString());
                putIntPref(activity, fontSizeIndex, "key_font_size");
            } else if (_oPref.getKey().equals("key_panic_button")) {
                // An empty panic text is rejected with a toast, and the old value stays.
                if (_oValue.isEmpty()) {
                    Toast.makeText(activity, R.string.help_enter_panic_button, Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    panicButton = _oObject.toString();
                    putStringPref(activity, "key_panic_button", _oObject.toString());
                }
            } else if (_oPref.getKey().equals("key_panic_time")) {
                // The chosen entry's value is parsed as seconds, so "10" stores 10.
                panicTimeSeconds = Integer.parseInt(_oObject.toString());
                putIntPref(activity, panicTimeSeconds, "key_panic_time");
            } else if (_oPref.getKey().equals("key_phone_enable")) {
                // Boolean.valueOf yields true only for "true", ignoring case; switch values arrive
                // as Boolean, whose toString gives exactly that text.
                phoneEnabled = Boolean.valueOf(_oValue);
                putBooleanPref(activity, "key_phone_enable", phoneEnabled);
            } else if (_oPref.getKey().equals("key_message_notification")) {
                messageNotificationOn = Boolean.valueOf(_oValue);
                putBooleanPref(activity, "key_message_notification", messageNotificationOn);
            } else if (_oPref.getKey().equals("key_checkin_notification")) {
                checkinNotificationOn = Boolean.valueOf(_oValue);
                putBooleanPref(activity, "key_checkin_notification", checkinNotificationOn);
            } else if (_oPref.getKey().equals("key_geofence_notification")) {
                geofenceNotificationOn = Boolean.valueOf(_oValue);
                putBooleanPref(activity, "key_geofence_notification", geofenceNotificationOn);
            } else if (_oPref.getKey().equals("key_speed_notification")) {
                speedNotificationOn = Boolean.valueOf(_oValue);
                putBooleanPref(activity, "key_speed_notification", speedNotificationOn);
            } else if (_oPref.getKey().equals("key_vibration")) {
                // findIndexOfValue returns -1 when the value is not among the entries; that -1 is
                // stored as is and later shown as the first title.
                vibrateIndex = vibratePreference.findIndexOfValue(_oObject.toString());
                putIntPref(activity, vibrateIndex, "key_vibration");

                // On Android 8.0 and later a channel's vibration and light settings cannot be
                // changed once it exists, so the stored channel is deleted and its id is cleared
                // in Config.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager mNotificationManager =
                            (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.deleteNotificationChannel(Config.getString("notification_channel_id"));
                    Config.setString("notification_channel_id", "");
                }
            } else if (_oPref.getKey().equals("key_led_pref")) {
                ledIndex = ledPreference.findIndexOfValue(_oObject.toString());
                putIntPref(activity, ledIndex, "key_led_pref");

                // Same channel reset as for vibration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager mNotificationManager =
                            (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.deleteNotificationChannel(Config.getString("notification_channel_id"));
                    Config.setString("notification_channel_id", "");
                }
            } else if (_oPref.getKey().equals("key_turn_on_screen")) {
                boolean isOn = Boolean.valueOf(_oValue);
                putBooleanPref(activity, "key_turn_on_screen", isOn);
            } else if (_oPref.getKey().equals("key_speed_unit")) {
                speedUnitIndex = speedUnitPreference.findIndexOfValue(_oObject.toString());
                putIntPref(activity, speedUnitIndex, "key_speed_unit");
            } else if (_oPref.getKey().equals("key_app_notification_enable")) {
                boolean isOn = Boolean.valueOf(_oValue);
                putBooleanPref(activity, "key_app_notification_enable", isOn);
            } else if (_oPref.getKey().equals("key_media_download_enable")) {
                mediaDownloadOn = Boolean.valueOf(_oValue);
                putBooleanPref(activity, "key_media_download_enable", mediaDownloadOn);
            }
            // Reached for every key except language, which returned early.
            updateSummaries();
        } catch (Exception e) {
            // Any exception turns the result into false, so the framework discards the change.
            isAnyProblemOccured = false;
        }
        return isAnyProblemOccured;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshes each time the fragment resumes, so preference values changed while it was
        // paused are shown.
        updateSummaries();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (openContactOnCreate) {
            // The no-argument Handler uses the calling thread's looper, here the main one, so the
            // dialog is shown on the UI thread 500 ms later.
            Handler openDialog = new Handler();
            openDialog.postDelayed(this::showContactDialog, 500);
        }
    }

    /**
     * Runs Shortcuts.authorize(2, false) on a background thread after showPasswordDialog has put
     * the password into Config; a 200 result opens the delete-account or admin-settings screen,
     * depending on isDelete.
     */
    public class sendAuthRequest extends AsyncTask<Void, Void, Integer> {
        public final boolean isDelete;
        public AlertDialog progressDialog;

        public sendAuthRequest(boolean delete) {
            this.isDelete = delete;
        }

        @Override
        public final void onPreExecute() {
            // Shown on the UI thread before doInBackground and kept so that onPostExecute can
            // dismiss it.
            progressDialog = CustomProgressDialog.showProgressDialog(activity, getResources().getString(R.string.please_wait));
        }

        @Override
        public final Integer doInBackground(Void... args) {
            int result = Shortcuts.authorize(2, false);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result : " + result);
            }
            return result;
        }

        @Override
        public final void onProgressUpdate(Void... progress) {

        }

        @Override
        public final void onPostExecute(Integer result) {
            // Any result other than 200 shows the wrong email or password toast.
            if (result == HttpURLConnection.HTTP_OK) {
                if (isDelete) {
                    ChildSettingPreference.this.startActivity(new Intent(activity, DeleteAccountActivity.class));
                } else {
                    Intent familyViewIntent = new Intent(activity, MembersListMultipurposeActivityNew.class);
                    familyViewIntent.putExtra(FamilyContant.tag, "AdminSettings");
                    ChildSettingPreference.this.startActivity(familyViewIntent);
                }
            } else {
                Toast.makeText(activity, R.string.wrong_email_or_password, Toast.LENGTH_LONG).show();
            }
            // The progress dialog is dismissed only when Helper.isActivityGone reports false.
            if (!Helper.isActivityGone(activity)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Makes the same authorization call as sendAuthRequest, for enabling admin mode from the
     * parent-mode switch; success sets adminMode, saves it through DatabaseInterface and refreshes
     * the switch and its summary.
     */
    public class ValidatePasswordRequest extends AsyncTask<Void, Void, Integer> {
        public AlertDialog progressDialog;

        @Override
        public final void onPreExecute() {
            progressDialog = CustomProgressDialog.showProgressDialog(activity, getResources().getString(R.string.please_wait));
        }

        @Override
        public final Integer doInBackground(Void... args) {
            int result = Shortcuts.authorize(2, false);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result : " + result);
            }
            return result;
        }

        @Override
        public final void onProgressUpdate(Void... progress) {

        }

        @Override
        public final void onPostExecute(Integer result) {
            if (result == HttpURLConnection.HTTP_OK) {
                AnalyticsHelper.logEvent2(activity, "Admin_Mode_Enabled", null);
                adminMode = true;
                DatabaseInterface.setAdminMode(Config.getFamilyId(), adminMode);
                updateSummaries();
                // Toasts use the application context, so they do not depend on the activity still
                // being alive.
                Toast.makeText(FamilyContant.appContext, getString(R.string.admin_mode_enable), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(FamilyContant.appContext, R.string.wrong_email_or_password, Toast.LENGTH_LONG).show();
            }
            if (!Helper.isActivityGone(activity)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
