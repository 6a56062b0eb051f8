/*
 * Builds and runs the app's settings screen as a PreferenceActivity whose whole preference tree is
 * created in code, with AppCompat attached through a lazily created delegate so a Toolbar can sit
 * above the main list and above each nested screen's dialog. Values live in the private
 * "SettingPreference" shared-preferences file: the static get/put helpers read and write it,
 * loadSettings copies it into the instance fields, and updateSummaries turns those fields back
 * into summaries, a cycle onStart repeats. Edits arrive through onPreferenceChange, while taps on
 * action entries go through onPreferenceClick, which opens activities or dialogs. Parent mode and
 * admin access both store a typed password in Config and run an AsyncTask whose result 200 counts
 * as success; onStop hands off to CustoSetting.sendSettingAsync.
 */
package net.zaldavik.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zaldavik.android.core.CustoSetting;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.ZaldavikStartup;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.core.listener.NetworkConnectivityListener;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.PermissionManager;

/**
 * Implements both preference listener interfaces so every entry built in onCreate registers this
 * same instance; the handlers dispatch on key strings, so a key must match in three places: where
 * the entry is built, in the handler branch, and in the get/put call on the SettingPreference
 * file.
 */
public class CommonSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    public static final int defaultIndex = 0;
    /**
     * Copies of stored settings filled by loadSettings. mapType is 1-based (the first map type is
     * stored as 1), fontSizeIndex holds the chosen font-size value itself parsed from
     * font_size_value, and speedUnitIndex and languageIndex are 0-based positions in their label
     * arrays.
     */
    public int mapType, panicTime, fontSizeIndex, speedUnitIndex, languageIndex, appThemeIndex;
    public String panicButtonText, contactNumber, contactName, notificationTitle, ringtonePath;
    public boolean myLocationEnabled, smsEnabled, phoneEnabled, mediaDownloadEnabled, appNotificationEnabled, messageNotificationEnabled, checkinNotificationEnabled, geofenceNotificationEnabled, speedNotificationEnabled, visibilityEnabled, turnOnScreenEnabled,
            showHospitals, showAtms, showFuelStations, showPoliceStations, parentMode;

    public RingtonePreference ringtonePreference;
    public Preference contactPreference;
    public EditTextPreference panicButtonPreference;
    /**
     * Kept as fields because updateSummaries and onPreferenceChange reach them after onCreate;
     * updateSummaries must not run before onCreate has built them.
     */
    public ListPreference mapTypePreference, panicTimePreference, ledPreference, vibrationPreference, fontSizePreference, speedUnitPreference, languagePreference;
    /**
     * Positions in led_color_values and vibration_pattern_label; onCreate and updateSummaries fall
     * back to the first label for an out-of-range position such as -1.
     */
    public int ledIndex, vibrationIndex;

    public CheckBoxPreference myLocationPreference, smsPreference, phonePreference, mediaDownloadPreference, parentModePreference;

    /**
     * Icon picker for the notification-image key, built on first use and reused for the life of
     * this activity instance.
     */
    public AlertDialog iconDialog;
    /**
     * Created lazily by getDelegate; every AppCompat call in this class goes through this one
     * delegate.
     */
    public AppCompatDelegate mDelegate;

    /**
     * Reads a boolean from the private SettingPreference file. Any exception, such as the
     * ClassCastException SharedPreferences throws when the key holds another type, is swallowed
     * and the given default returned, so callers always get a value.
     */
    public static boolean getBooleanPref(Context paramContext, String paramString, boolean paramBoolean)
    {
        try
        {
            SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("SettingPreference", 0);
            return localSharedPreferences.getBoolean(paramString, paramBoolean);
        }
        catch (Exception localException)
        {
        }
        return paramBoolean;
    }

    /**
     * Gives the system default notification sound URI as a string; loadSettings and the ringtone
     * entry use it as their default, and getRingtonePref substitutes it for the stored word
     * "default".
     */
    public static String getDefaultRingtoneUri()
    {
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "PlayRingTone :: PlayRingTone Start >>");
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "PlayRingTone :: PlayRingTone End <<" + ringtoneUri);
        return ringtoneUri.toString();
    }

    /**
     * Extracts a display name from a file path: it takes the last path segment and keeps the text
     * before its first dot. For example "/media/notifications/Chime.ogg" gives "Chime" and
     * "a.b.ogg" gives "a"; a segment with no dot, or a null or empty path, gives the empty string,
     * which updateSummaries treats as no name found.
     */
    public static String getRingtoneName(String ringTonePath)
    {
        String ringtonName = "";
        if (!TextUtils.isEmpty(ringTonePath))
            try
            {
                String str = new File(ringTonePath).getName();
                if (str.contains("."))
                    ringtonName = str.substring(0, str.indexOf("."));
            }
            catch (Exception localException)
            {
                LogWriter.logException(localException);
            }
        return ringtonName;
    }

    /**
     * Argument order is default value before key, unlike getBooleanPref and getStringPref. Falls
     * back to the default on any exception, for instance when the key holds a string instead of an
     * int.
     */
    public static int getIntPref(Context paramContext, int paramInt, String paramString)
    {
        try
        {
            SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("SettingPreference", 0);
            return localSharedPreferences.getInt(paramString, paramInt);
        }
        catch (Exception localException)
        {
        }
        return paramInt;
    }

    /**
     * Resolves the stored ringtone choice: "default", also returned when the key is absent,
     * becomes the system default notification URI; "silence" becomes null; any other string is
     * returned unchanged. Callers must accept null, and updateSummaries checks with
     * TextUtils.isEmpty.
     */
    public static String getRingtonePref(Context paramContext)
    {
        SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("SettingPreference", 0);
        String ringtoneStr = localSharedPreferences.getString("key_ringtone_pref", "default");
        if (ringtoneStr.equals("default"))
            ringtoneStr = getDefaultRingtoneUri();
        else if (ringtoneStr.equals("silence"))
            ringtoneStr = null;
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "setting : getRingtone : " + ringtoneStr);
        return ringtoneStr;
    }

    /**
     * String counterpart of getBooleanPref, with the same swallow-and-default behaviour on a
     * missing key or a type mismatch.
     */
    public static String getStringPref(Context paramContext, String paramString1, String paramString2)
    {
        try
        {
            SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("SettingPreference", 0);
            return localSharedPreferences.getString(paramString1, paramString2);
        }
        catch (Exception localException)
        {
        }
        return paramString2;
    }

    /**
     * Parent/admin state is read from Config under "isadminmodeenable", not from the
     * SettingPreference file; loadSettings copies it into parentMode, and the admin menu item and
     * preference check it before opening admin settings.
     */
    public static boolean isAdminMode()
    {
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "Admin mode : " + Config.getBoolean2("isadminmodeenable"));
        return Config.getBoolean2("isadminmodeenable");
    }

    public static boolean isValidPhone(String phone)
    {
        // Needs both a whole match of the platform Patterns.PHONE regex and a length of 7 to 15
        // characters, separators included. "5551234" (7 characters) passes, "555123" (6) fails; a
        // null argument would throw from matcher, so callers pass EditText text or picked numbers.
        if (Patterns.PHONE.matcher(phone).matches() && phone.length() >= 7 && phone.length() <= 15) {
            return true;
        }
        return false;
    }

    /**
     * apply() updates the in-memory preferences at once and saves to disk in the background, so a
     * following get in the same process already sees the new value.
     */
    public static void putBooleanPref(Context paramContext, String paramString, boolean paramBoolean)
    {
        SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("SettingPreference", 0);
        localSharedPreferences.edit().putBoolean(paramString, paramBoolean).apply();
    }

    /**
     * Value comes before key, mirroring getIntPref.
     */
    public static void putIntPref(Context paramContext, int paramInt, String paramString)
    {
        SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("SettingPreference", 0);
        localSharedPreferences.edit().putInt(paramString, paramInt).apply();
    }

    /**
     * Per SharedPreferences, storing null removes the key, so when onActivityResult stores a null
     * contact name, loadSettings later reads the empty-string default.
     */
    public static void putStringPref(Context paramContext, String paramString1, String paramString2)
    {
        SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("SettingPreference", 0);
        localSharedPreferences.edit().putString(paramString1, paramString2).apply();
    }

    /**
     * Asks for the account password before turning parent mode on, showing the account email from
     * Config. On Submit a non-empty password is stored in Config under "adminpassword";
     * ValidatePasswordRequest then runs only when CallService.connectivityListener exists and the
     * device is connected, offline shows Helper's settings dialog, and a missing listener or empty
     * password does nothing. parentMode itself changes only in that task's onPostExecute.
     */
    public final void showParentModeDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.edittext_dialog_layout, null);

        AlertDialog.Builder adminDialog = new AlertDialog.Builder(this);
        adminDialog.setTitle(getString(R.string.parent_mode));
        adminDialog.setMessage(getString(R.string.enterPasswordForParent) + getResources().getString(R.string.email) + " : " + Config.getString2("emailid"));
        adminDialog.setCancelable(false);
        adminDialog.setView(view);
        adminDialog.setIcon(R.drawable.ic_dialog_alert_holo_light);
        final EditText text = (EditText) view.findViewById(R.id.edit_text);
        text.setSingleLine(true);
        text.setHint(getString(R.string.password));
        text.setTransformationMethod(PasswordTransformationMethod.getInstance());
        adminDialog.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                // Hides the soft keyboard tied to the password field before the dialog closes.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                String sPassword = text.getText().toString();
                if (!TextUtils.isEmpty(sPassword)) {
                    Config.setString("adminpassword", sPassword);
                    if (CallService.connectivityListener != null) {
                        if (Connectivity.isConnected(CommonSettingsActivity.this)) {
                            new ValidatePasswordRequest().execute();
                        } else {
                            Helper.showSettingsDialog(CommonSettingsActivity.this);
                        }
                    } else {
                        String tag = FamilyContant.tag;
                    }
                }
            }
        });
        adminDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        adminDialog.create().show();
    }

    /**
     * Routed through the AppCompat delegate, like the setContentView overloads, so added views go
     * into the delegate-managed layout.
     */
    public final void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    /**
     * Depth-first search for the screen that directly contains the entry keyed "panic_pref_key";
     * it returns that parent screen, not the panic screen itself, or null when none is found. A
     * null argument starts at the attached root. Only items whose exact class is PreferenceScreen
     * are descended into, so entries inside a PreferenceCategory are not searched. With the tree
     * built in onCreate the panic screen is a direct child of root, so root is returned.
     */
    public final PreferenceScreen findPanicScreen(PreferenceScreen ps)
    {
        PreferenceScreen preferenceScreen = null;

        if (ps == null)
            ps = getPreferenceScreen();
        Adapter adp = ps.getRootAdapter();
        int nCnt = adp.getCount();
        for (int i = 0; i < nCnt; ++i) {
            String key = ((Preference) adp.getItem(i)).getKey();
            if (key != null && key.equals("panic_pref_key")) {
                preferenceScreen = ps;
                break;
            }
            Class<?> catClass = adp.getItem(i).getClass();
            if (!catClass.equals(PreferenceScreen.class)) continue;
            PreferenceScreen retPS = this.findPanicScreen((PreferenceScreen) adp.getItem(i));
            if (retPS != null) {
                preferenceScreen = retPS;
                break;
            }
        }

        return preferenceScreen;
    }

    /**
     * Created on the first call and kept, so the delegate set up in onCreate is the same one that
     * lifecycle forwards, menu inflation and setContentView later use.
     */
    public final AppCompatDelegate getDelegate() {
        if (this.mDelegate == null) {
            this.mDelegate = AppCompatDelegate.create(this, null);
        }
        return this.mDelegate;
    }

    /**
     * Inflation goes through the delegate so the menu belongs to the AppCompat action bar set up
     * in onCreate.
     */
    public final MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    /**
     * Maps a stored font-size value to its label by position: the value's string is looked up in
     * font_size_value and the label at the same index of font_size_value_label is returned. A
     * value not present leaves position at 0, so the first label is returned. For example, if "14"
     * were the third value, position 2 selects the third label; the two arrays must keep the same
     * order.
     */
    public final String getFontSizeLabel(int paramInt)
    {
        String strFontsize;
        int position = 0;
        String[] fontsize = getResources().getStringArray(R.array.font_size_value_label);
        String[] fontValue = getResources().getStringArray(R.array.font_size_value);
        if(Arrays.asList(fontValue).contains(String.valueOf(paramInt))) {
            position = Arrays.asList(fontValue).indexOf(String.valueOf(paramInt));
        }
        strFontsize = fontsize[0];
        if (position >= 0 && position < fontsize.length) {
            strFontsize = fontsize[position];
        }
        LogWriter.log(Log.DEBUG, "Font :: strFontsize : " + strFontsize);
        return strFontsize;
    }

    /**
     * Index lookup into language_select, with the first label as the fallback for out-of-range
     * input such as -1 from findIndexOfValue.
     */
    public final String getLanguageLabel(int paramInt)
    {
        String[] languageLabels = getResources().getStringArray(R.array.language_select);
        String languageStr = languageLabels[0];
        if (paramInt >= 0 && paramInt < languageLabels.length) {
            languageStr = languageLabels[paramInt];
        }
        return languageStr;
    }

    /**
     * Takes a 0-based position, so callers pass mapType - 1. A mapType of 0, stored when
     * onPreferenceChange cannot find the value, becomes -1 here and falls back to the first label.
     */
    public final String getMapTypeLabel(int paramInt)
    {
        String[] mapTypes = getResources().getStringArray(R.array.map_type);
        String str = mapTypes[0];
        if (paramInt >= 0 && paramInt < mapTypes.length) {
            str = mapTypes[paramInt];
        }
        return str;
    }

    /**
     * Copies every setting from the SettingPreference file into the fields, with defaults for
     * absent keys such as panic time 10, map type 1, font size 14 and theme 301. It must run
     * before onCreate builds the tree, since the entries take their initial values from these
     * fields, and onStart runs it again on each start.
     */
    public final void loadSettings() {
        this.panicTime = getIntPref(this, 10, "key_panic_time");
        this.mapType = getIntPref(this, 1, "key_map_type");
        this.fontSizeIndex = getIntPref(this, 14, "key_font_size");
        this.speedUnitIndex = getIntPref(this, 0, "key_speed_unit");
        this.panicButtonText = getStringPref(this, "key_panic_button", getString(R.string.panic_msg));
        this.myLocationEnabled = getBooleanPref(this, "key_my_location", true);
        this.smsEnabled = getBooleanPref(this, "key_sms_enable", true);
        this.phoneEnabled = getBooleanPref(this, "key_phone_enable", true);
        this.mediaDownloadEnabled = getBooleanPref(this, "key_media_download_enable", true);
        this.appNotificationEnabled = getBooleanPref(this, "key_app_notification_enable", true);
        this.contactNumber = getStringPref(this, "key_contact", getString(R.string.demo_number));
        // An empty stored contact, which showContactDialog can save, is replaced by the demo
        // number string, the same value showContactDialog treats as no number when prefilling.
        if (TextUtils.isEmpty(this.contactNumber)) {
            this.contactNumber = getString(R.string.demo_number);
        }
        this.contactName = getStringPref(this, "key_contact_name", "");
        this.messageNotificationEnabled = getBooleanPref(this, "key_message_notification", true);
        this.checkinNotificationEnabled = getBooleanPref(this, "key_checkin_notification", true);
        this.geofenceNotificationEnabled = getBooleanPref(this, "key_geofence_notification", true);
        this.speedNotificationEnabled = getBooleanPref(this, "key_speed_notification", true);
        this.visibilityEnabled = getBooleanPref(this, "key_visibility", true);
        this.vibrationIndex = getIntPref(this, 1, "key_vibration");
        this.ledIndex = getIntPref(this, 1, "key_led_pref");
        this.turnOnScreenEnabled = getBooleanPref(this, "key_turn_on_screen", true);
        this.notificationTitle = getStringPref(this, "key_notification_title", "ZaldaVik");
        // Read raw from the file, so ringtonePath may still hold the words "default" or "silence";
        // getRingtonePref is what resolves them.
        this.ringtonePath = getStringPref(this, "key_ringtone_pref", getDefaultRingtoneUri());
        this.languageIndex = getIntPref(this, 0, "key_language_support");
        this.appThemeIndex = getIntPref(this, 301, "key_app_theme");
        this.showHospitals = getBooleanPref(this, "key_show_hospitals", false);
        this.showAtms = getBooleanPref(this, "key_show_atms", false);
        this.showFuelStations = getBooleanPref(this, "key_show_fuel_stations", false);
        this.showPoliceStations = getBooleanPref(this, "key_show_police_stations", false);
        // parentMode comes from Config rather than the SettingPreference file.
        this.parentMode = isAdminMode();
    }

    /**
     * Handles the contact-picker result for request code 3 with RESULT_OK only. The display name
     * comes from the first row of a query on the returned URI; the number string comes from
     * Helper.getFileFromUri on the same URI. Any failure, including a null result intent, is
     * caught and logged, and the cursor is still closed.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3
                && resultCode == RESULT_OK) {
            Cursor cursor = null;
            String phoneNumber;
            String name = null;
            try {
                Uri result = data.getData();
                // query the picked contact
                cursor = getContentResolver().query(result, null,
                        null, null, null);

                // read the contact's display name
                if (cursor.moveToFirst()) {
                    int nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    name = cursor.getString(nameIdx);
                }

                // phone number(s) of the picked contact, comma separated
                String path = Helper.getInstance().getFileFromUri(result, this);
                // stripSeparators keeps digits and dialing characters, and a comma is one of them,
                // so several numbers survive as a list: "555-1234,555-9876" becomes
                // "5551234,5559876" and opens a chooser with two items.
                phoneNumber = PhoneNumberUtils.stripSeparators(path);
                if (phoneNumber.contains(",")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.select_contact_number);
                    final String[] numbers = phoneNumber.split(",");
                    CharSequence[] items = new CharSequence[numbers.length];
                    System.arraycopy(numbers, 0, items, 0, numbers.length);
                    // The chosen number always replaces the field, but only a number isValidPhone
                    // accepts is written to the file and shown in the summary.
                    builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            contactNumber = numbers[item];
                            if (isValidPhone(contactNumber)) {
                                putStringPref(CommonSettingsActivity.this, "key_contact", contactNumber);
                                updateSummaries();
                            }
                            if (LogWriter.isLoggable(Log.DEBUG)) {
                                LogWriter.log(Log.DEBUG, "contact in summary : " + contactNumber);
                            }
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Single number: the field takes it even if invalid, while the file and
                    // summary change only for a valid number.
                    contactNumber = phoneNumber;
                    if (isValidPhone(contactNumber)) {
                        putStringPref(CommonSettingsActivity.this, "key_contact", contactNumber);
                        updateSummaries();
                    }
                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "contact in summary : " + contactNumber);
                    }
                }
                // Runs before the user chooses from the multi-number dialog, so the name is saved
                // at once; a null name, when the query returned no row, removes the key.
                putStringPref(CommonSettingsActivity.this, "key_contact_name", name);
            } catch (Exception e) {
                LogWriter.logException(e);
            } finally {
                // Closing the cursor stays in the finally so an exception after the query still
                // releases it.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Forwards configuration changes to the delegate so AppCompat can update its resources and
     * bars.
     */
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the AppCompat toolbar, handles the optional "familyid" and "op" extras, and builds
     * the full preference tree in code from the fields loadSettings fills.
     */
    public final void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate localAppCompatDelegate;
        // The theme and installViewFactory must come before super.onCreate, because AppCompat's
        // view factory can only be installed before any view is inflated.
        setTheme(BaseAppCompatActivity.themeResId);
        localAppCompatDelegate = getDelegate();
        localAppCompatDelegate.installViewFactory();
        localAppCompatDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Takes the list layout PreferenceActivity placed as the first child of the content
        // container, removes everything, then re-adds the inflated Toolbar followed by that
        // layout. The cast expects that first child to be a LinearLayout.
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        ViewGroup content = (LinearLayout) contentView.getChildAt(0);
        contentView.removeAllViews();
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, contentView, false);
        Toolbar toolbar1 = toolbar;
        findViewById(R.id.title);
        localAppCompatDelegate.setSupportActionBar(toolbar1);
        localAppCompatDelegate.getSupportActionBar().setTitle(getString(R.string.settings));
        TypedValue typedValue = new TypedValue();
        int padding;
        // The list gets top padding equal to the theme's actionBarSize, pushing its first row
        // below the toolbar that shares its parent.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            padding = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        } else {
            padding = toolbar1.getHeight();
        }
        content.setPadding(0, padding, 0, 0);
        localAppCompatDelegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        contentView.addView(toolbar1);
        contentView.addView(content);
        Bundle extras = getIntent().getExtras();

        // With a "familyid" extra, a non-empty id switches the active family through
        // DatabaseInterface, and if the switch succeeds and Helper reports the family limit
        // reached a premium dialog appears. Whether or not the id was empty, the user is then
        // offered promotion to parent, where Yes leads to showParentModeDialog, and
        // FamilyViewActivity.locationSettingsShown is set to true.
        if (extras != null && extras.containsKey("familyid")) {
            String familyId = extras.getString("familyid");
            if (!TextUtils.isEmpty(familyId)) {
                String TAG = FamilyContant.tag;
                boolean isFamilyChanged = DatabaseInterface.changeActiveFamily(familyId);
                if (isFamilyChanged) {
                    boolean isLimitreached = Helper.isFamilyLimitReached("should");
                    if (isLimitreached) {
                        Helper.showPremiumDialog(this, R.drawable.alert, getResources().getString(R.string.familyLimitReachedMsg));
                    }
                }
            }
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.promote_as_parent_title);
            adb.setMessage(R.string.promote_as_parent_msg);
            adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    showParentModeDialog();
                }
            });
            adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            adb.create().show();
            FamilyViewActivity.locationSettingsShown = true;
        }
        loadSettings();
        // Each nested PreferenceScreen opens as its own dialog when tapped; onPreferenceTreeClick
        // adds a toolbar to four of them, chosen by key.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        // Create the Preferences
        PreferenceScreen accountScreen = getPreferenceManager().createPreferenceScreen(this);
        accountScreen.setTitle(R.string.account_settings);
        accountScreen.setSummary(R.string.account_create_preferences);
        accountScreen.setKey("acc_pref_key");
        root.addPreference(accountScreen);
        parentModePreference = new CheckBoxPreference(this);
        parentModePreference.setTitle(R.string.parent_mode);
        parentModePreference.setKey("key_parent_mode");
        // The checkbox shows parentMode, but onPreferenceClick rather than a change listener
        // drives it, so it can wait for the password check.
        parentModePreference.setChecked(parentMode);
        parentModePreference.setDefaultValue(parentMode);
        parentModePreference.setOnPreferenceClickListener(this);
        parentModePreference.setSummary(getString(parentMode ? R.string.parentMode : R.string.normal_user));
        accountScreen.addPreference(parentModePreference);
        Preference adminPreference = new Preference(this);
        adminPreference.setTitle(R.string.admin_settings);
        adminPreference.setSummary(R.string.manage_account);
        adminPreference.setKey("key_admin_setting");
        adminPreference.setOnPreferenceClickListener(this);
        accountScreen.addPreference(adminPreference);
        Preference passwordPreference = new Preference(this);
        passwordPreference.setTitle(R.string.change_password);
        passwordPreference.setKey("change_password");
        passwordPreference.setOnPreferenceClickListener(this);
        accountScreen.addPreference(passwordPreference);
        Preference locationSettingPref = new Preference(this);
        locationSettingPref.setTitle(R.string.location_settings);
        locationSettingPref.setKey("key_location_setting");
        locationSettingPref.setSummary(R.string.turn_on_location);
        // The preference's intent opens the system location settings on tap, so this entry needs
        // no click listener.
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        locationSettingPref.setIntent(intent);
        root.addPreference(locationSettingPref);

        // -- Panic preference screen -- //
        PreferenceScreen panicScreen = getPreferenceManager().createPreferenceScreen(this);
        panicScreen.setTitle(R.string.panic_settings);
        panicScreen.setSummary(R.string.panic_pref_summary);
        // This key is what findPanicScreen searches for and one of the four onPreferenceTreeClick
        // matches.
        panicScreen.setKey("panic_pref_key");
        root.addPreference(panicScreen);
        panicButtonPreference = new EditTextPreference(this);
        panicButtonPreference.setTitle(R.string.set_panic_button_text);
        // Shares its key with the stored panic text; both the change and click listeners are set,
        // the first to validate and store, the second to refresh the text.
        panicButtonPreference.setKey("key_panic_button");
        panicButtonPreference.setDialogTitle(R.string.set_panic_button_text);
        panicButtonPreference.setDefaultValue(panicButtonText);
        panicButtonPreference.setSummary(panicButtonText);
        panicButtonPreference.setOnPreferenceChangeListener(this);
        panicButtonPreference.setOnPreferenceClickListener(this);
        panicScreen.addPreference(panicButtonPreference);
        panicTimePreference = new ListPreference(this);
        // Entries and values use the same array, so the chosen string is the seconds value
        // onPreferenceChange parses with Integer.parseInt; updateSummaries appends " sec".
        panicTimePreference.setEntries(R.array.panic_time_values);
        panicTimePreference.setEntryValues(R.array.panic_time_values);
        panicTimePreference.setTitle(R.string.set_panic_time);
        panicTimePreference.setDialogTitle(R.string.set_panic_time);
        panicTimePreference.setKey("key_panic_time");
        panicTimePreference.setDefaultValue(String.valueOf(this.panicTime));
        panicTimePreference.setOnPreferenceChangeListener(this);
        panicScreen.addPreference(panicTimePreference);
        // A plain Preference, so a tap reaches onPreferenceClick and opens showContactDialog with
        // its picker button.
        contactPreference = new Preference(this);
        contactPreference.setTitle(R.string.set_contact_number_title);
        contactPreference.setKey("key_contact");
        contactPreference.setOnPreferenceClickListener(this);
        panicScreen.addPreference(contactPreference);
        myLocationPreference = new CheckBoxPreference(this);
        myLocationPreference.setTitle(R.string.enable_location_title);
        myLocationPreference.setKey("key_my_location");
        myLocationPreference.setSummary(R.string.enable_location_summary);
        myLocationPreference.setChecked(myLocationEnabled);
        myLocationPreference.setDefaultValue(myLocationEnabled);
        myLocationPreference.setOnPreferenceChangeListener(this);
        smsPreference = new CheckBoxPreference(this);
        smsPreference.setTitle(R.string.enable_send_sms);
        smsPreference.setKey("key_sms_enable");
        smsPreference.setSummary(R.string.enable_send_sms_summary);
        smsPreference.setChecked(smsEnabled);
        smsPreference.setDefaultValue(smsEnabled);
        smsPreference.setOnPreferenceChangeListener(this);
        phonePreference = new CheckBoxPreference(this);
        phonePreference.setTitle(R.string.enable_call);
        phonePreference.setKey("key_phone_enable");
        phonePreference.setSummary(R.string.enable_call_summary);
        phonePreference.setChecked(phoneEnabled);
        phonePreference.setDefaultValue(phoneEnabled);
        phonePreference.setOnPreferenceChangeListener(this);
        panicScreen.addPreference(phonePreference);

        PreferenceScreen mapScreen = getPreferenceManager().createPreferenceScreen(this);
        mapScreen.setTitle("Map settings");
        mapScreen.setSummary("Change map settings");

        PreferenceCategory locationTypeCategory = new PreferenceCategory(this);
        locationTypeCategory.setTitle("Location type setting");
        mapScreen.addPreference(locationTypeCategory);

        // Each place-type checkbox maps to one boolean field and one key of the same name, default
        // false, stored by onPreferenceChange.
        CheckBoxPreference hospitalsPreference = new CheckBoxPreference(this);
        hospitalsPreference.setTitle("Show hospitals");
        hospitalsPreference.setKey("key_show_hospitals");
        hospitalsPreference.setSummary("Check to see hospitals in your map");
        hospitalsPreference.setChecked(showHospitals);
        hospitalsPreference.setDefaultValue(showHospitals);
        hospitalsPreference.setOnPreferenceChangeListener(this);
        locationTypeCategory.addPreference(hospitalsPreference);

        CheckBoxPreference atmsPreference = new CheckBoxPreference(this);
        atmsPreference.setTitle("Show ATMs");
        atmsPreference.setKey("key_show_atms");
        atmsPreference.setSummary("Check to see ATMs in your map");
        atmsPreference.setChecked(showAtms);
        atmsPreference.setDefaultValue(showAtms);
        atmsPreference.setOnPreferenceChangeListener(this);
        locationTypeCategory.addPreference(atmsPreference);

        CheckBoxPreference fuelStationsPreference = new CheckBoxPreference(this);
        fuelStationsPreference.setTitle("Show fuel/gas stations");
        fuelStationsPreference.setKey("key_show_fuel_stations");
        fuelStationsPreference.setSummary("Check to see fuel/gas stations in your map");
        fuelStationsPreference.setChecked(showFuelStations);
        fuelStationsPreference.setDefaultValue(showFuelStations);
        fuelStationsPreference.setOnPreferenceChangeListener(this);
        locationTypeCategory.addPreference(fuelStationsPreference);

        CheckBoxPreference policeStationsPreference = new CheckBoxPreference(this);
        policeStationsPreference.setTitle("Show police stations");
        policeStationsPreference.setKey("key_show_police_stations");
        policeStationsPreference.setSummary("Check to see police stations in your map");
        policeStationsPreference.setChecked(showPoliceStations);
        policeStationsPreference.setDefaultValue(showPoliceStations);
        policeStationsPreference.setOnPreferenceChangeListener(this);
        locationTypeCategory.addPreference(policeStationsPreference);

        // -- Appearance preference category -- //
        PreferenceScreen appearanceScreen = getPreferenceManager().createPreferenceScreen(this);
        appearanceScreen.setTitle(R.string.appearance_title);
        appearanceScreen.setSummary(R.string.appearance_summary);
        appearanceScreen.setKey("appearance_pref_screen");
        root.addPreference(appearanceScreen);
        // Entries and values are both the map_type labels; onPreferenceChange turns the chosen
        // label back into a number with findIndexOfValue + 1, and the value set here is the label
        // for the stored type.
        this.mapTypePreference = new ListPreference(this);
        this.mapTypePreference.setEntries(R.array.map_type);
        this.mapTypePreference.setEntryValues(R.array.map_type);
        this.mapTypePreference.setTitle(R.string.choose_map_type);
        this.mapTypePreference.setDialogTitle(R.string.choose_map_type);
        this.mapTypePreference.setKey("key_map_type");
        this.mapTypePreference.setSummary(getMapTypeLabel(this.mapType - 1));
        this.mapTypePreference.setValue(getMapTypeLabel(this.mapType - 1));
        this.mapTypePreference.setOnPreferenceChangeListener(this);
        appearanceScreen.addPreference(this.mapTypePreference);
        Preference themePreference = new Preference(this);
        themePreference.setTitle(R.string.theme);
        themePreference.setSummary(R.string.app_theme_summary);
        themePreference.setKey("key_app_theme");
        themePreference.setOnPreferenceClickListener(this);
        appearanceScreen.addPreference(themePreference);
        // Labels are shown while the values come from font_size_value, so onPreferenceChange
        // receives a numeric string and stores it as an int.
        this.fontSizePreference = new ListPreference(this);
        this.fontSizePreference.setEntries(R.array.font_size_value_label);
        this.fontSizePreference.setEntryValues(R.array.font_size_value);
        this.fontSizePreference.setTitle(R.string.font_size);
        this.fontSizePreference.setDialogTitle(R.string.font_size);
        this.fontSizePreference.setKey("key_font_size");
        this.fontSizePreference.setSummary(getFontSizeLabel(this.fontSizeIndex));
        this.fontSizePreference.setValue(getFontSizeLabel(this.fontSizeIndex));
        this.fontSizePreference.setOnPreferenceChangeListener(this);
        appearanceScreen.addPreference(this.fontSizePreference);
        // Values are the labels themselves; the position findIndexOfValue finds is what gets
        // stored.
        this.languagePreference = new ListPreference(this);
        this.languagePreference.setEntries(R.array.language_select);
        this.languagePreference.setEntryValues(R.array.language_select);
        this.languagePreference.setTitle(R.string.select_language);
        this.languagePreference.setDialogTitle(R.string.select_language);
        this.languagePreference.setKey("key_language_support");
        this.languagePreference.setSummary(getLanguageLabel(this.languageIndex));
        this.languagePreference.setValue(getLanguageLabel(this.languageIndex));
        this.languagePreference.setOnPreferenceChangeListener(this);
        appearanceScreen.addPreference(this.languagePreference);
        this.speedUnitPreference = new ListPreference(this);
        this.speedUnitPreference.setEntries(R.array.speed_unit);
        this.speedUnitPreference.setEntryValues(R.array.speed_unit);
        this.speedUnitPreference.setTitle(R.string.speed_unit_title);
        this.speedUnitPreference.setDialogTitle(
                R.string.speed_unit_title);
        this.speedUnitPreference.setKey("key_speed_unit");
        // Not persistent, so the list writes none of its own value; the int position stored by
        // onPreferenceChange is the one kept copy, and the label shown is chosen by that position
        // with the first label as fallback.
        this.speedUnitPreference.setPersistent(false);
        ListPreference localListPreference8 = this.speedUnitPreference;
        int i37 = this.speedUnitIndex;
        String[] arrayOfString12 = getResources().getStringArray(
                R.array.speed_unit);
        String str13 = arrayOfString12[0];
        if ((i37 >= 0) && (i37 < arrayOfString12.length))
            str13 = arrayOfString12[i37];
        localListPreference8.setValue(str13);
        this.speedUnitPreference
                .setOnPreferenceChangeListener(this);
        appearanceScreen.addPreference(this.speedUnitPreference);
        // Placed with the appearance entries; its field, mediaDownloadEnabled, is also re-applied
        // to the checkbox by updateSummaries.
        this.mediaDownloadPreference = new CheckBoxPreference(this);
        this.mediaDownloadPreference.setTitle(R.string.media_auto_download_title);
        this.mediaDownloadPreference.setKey("key_media_download_enable");
        this.mediaDownloadPreference.setSummary(R.string.media_auto_download_summary);
        this.mediaDownloadPreference.setChecked(this.mediaDownloadEnabled);
        this.mediaDownloadPreference.setDefaultValue(this.mediaDownloadEnabled);
        this.mediaDownloadPreference.setOnPreferenceChangeListener(this);
        appearanceScreen.addPreference(this.mediaDownloadPreference);

        // -- Notification preference category -- //

        PreferenceScreen notificationScreen = getPreferenceManager().createPreferenceScreen(this);
        notificationScreen.setTitle(R.string.notification_settings);
        notificationScreen.setSummary(R.string.change_notification_settings);
        notificationScreen.setKey("notification_pref_screen");
        root.addPreference(notificationScreen);
        // Each notification checkbox pairs one field with one key; all default to true in
        // loadSettings.
        CheckBoxPreference s2 = new CheckBoxPreference(this);
        s2.setTitle(R.string.enable_message_notification_title);
        s2.setKey("key_message_notification");
        s2.setSummary(R.string.enable_message_notification_summary);
        s2.setChecked(this.messageNotificationEnabled);
        s2.setDefaultValue(this.messageNotificationEnabled);
        s2.setOnPreferenceChangeListener(this);
        notificationScreen.addPreference(s2);
        CheckBoxPreference s4 = new CheckBoxPreference(this);
        s4.setTitle(R.string.enable_checkin_notification_title);
        s4.setKey("key_checkin_notification");
        s4.setSummary(R.string.enable_checkin_notification_summary);
        s4.setChecked(this.checkinNotificationEnabled);
        s4.setDefaultValue(this.checkinNotificationEnabled);
        s4.setOnPreferenceChangeListener(this);
        notificationScreen.addPreference(s4);
        CheckBoxPreference s6 = new CheckBoxPreference(this);
        s6.setTitle(R.string.geofence_notification_title);
        s6.setKey("key_geofence_notification");
        s6.setSummary(R.string.geofence_notification_summary);
        s6.setChecked(this.geofenceNotificationEnabled);
        s6.setDefaultValue(this.geofenceNotificationEnabled);
        s6.setOnPreferenceChangeListener(this);
        notificationScreen.addPreference(s6);
        CheckBoxPreference s7 = new CheckBoxPreference(this);
        s7.setTitle(R.string.enable_speed_alert_title);
        s7.setKey("key_speed_notification");
        s7.setSummary(R.string.enable_speed_alert_summary);
        s7.setChecked(this.speedNotificationEnabled);
        s7.setDefaultValue(this.speedNotificationEnabled);
        s7.setOnPreferenceChangeListener(this);
        notificationScreen.addPreference(s7);
        this.ringtonePreference = new RingtonePreference(this);
        this.ringtonePreference.setTitle(R.string.notification_ring_tone);
        this.ringtonePreference.setKey("key_ringtone_pref");
        this.ringtonePreference.setSummary(R.string.set_notification_ring_tone_summary);
        // Limited to notification sounds with a Default entry offered; the picked URI string
        // reaches onPreferenceChange and the summary is filled in by updateSummaries.
        this.ringtonePreference.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
        this.ringtonePreference.setShowDefault(true);
        this.ringtonePreference.setDefaultValue(getDefaultRingtoneUri());
        this.ringtonePreference.setOnPreferenceChangeListener(this);
        notificationScreen.addPreference(this.ringtonePreference);
        CheckBoxPreference s8 = new CheckBoxPreference(this);
        s8.setTitle(R.string.visibility_title);
        s8.setKey("key_visibility");
        s8.setChecked(this.visibilityEnabled);
        s8.setDefaultValue(this.visibilityEnabled);
        s8.setOnPreferenceChangeListener(this);
        this.vibrationPreference = new ListPreference(this);
        this.vibrationPreference.setEntries(R.array.vibration_pattern_label);
        this.vibrationPreference.setEntryValues(R.array.vibration_pattern_label);
        this.vibrationPreference.setTitle(R.string.notification_vibration_effect);
        this.vibrationPreference.setDialogTitle(R.string.notification_vibration_effect);
        this.vibrationPreference.setKey("key_vibration");
        // Non-persistent for the same reason as the speed-unit list: the stored int position is
        // the one kept copy.
        this.vibrationPreference.setPersistent(false);
        ListPreference s9 = this.vibrationPreference;
        int i93 = this.vibrationIndex;
        String[] s94 = this.getResources().getStringArray(R.array.vibration_pattern_label);
        String s95 = s94[0];
        if (i93 >= 0 && i93 < s94.length) {
            s95 = s94[i93];
        }
        s9.setValue(s95);
        this.vibrationPreference.setOnPreferenceChangeListener(this);
        notificationScreen.addPreference(this.vibrationPreference);
        this.ledPreference = new ListPreference(this);
        this.ledPreference.setEntries(R.array.led_color_values);
        this.ledPreference.setEntryValues(R.array.led_color_values);
        this.ledPreference.setTitle(R.string.led_color_choice);
        this.ledPreference.setDialogTitle(R.string.led_color_choice);
        this.ledPreference.setKey("key_led_pref");
        // Same non-persistent, position-based handling as the vibration list, over
        // led_color_values.
        this.ledPreference.setPersistent(false);
        ListPreference s10 = this.ledPreference;
        int i108 = this.ledIndex;
        String[] s109 = this.getResources().getStringArray(R.array.led_color_values);
        String s110 = s109[0];
        if(i108 >= 0 && i108 < s109.length) {
            s110 = s109[i108];
        }
        s10.setValue(s110);
        this.ledPreference.setOnPreferenceChangeListener(this);
        notificationScreen.addPreference(this.ledPreference);
        CheckBoxPreference s11 = new CheckBoxPreference(this);
        s11.setTitle(R.string.turn_on_screen_title);
        s11.setKey("key_turn_on_screen");
        s11.setSummary(R.string.turn_on_screen_summary);
        s11.setChecked(this.turnOnScreenEnabled);
        s11.setDefaultValue(this.turnOnScreenEnabled);
        s11.setOnPreferenceChangeListener(this);
        notificationScreen.addPreference(s11);
        // The app-notification toggle goes on the root screen only on API levels up to 26.
        if (Build.VERSION.SDK_INT <= 26) {
            CheckBoxPreference appNotificationPref = new CheckBoxPreference(this);
            appNotificationPref.setTitle(R.string.notification_title);
            appNotificationPref.setKey("key_app_notification_enable");
            appNotificationPref.setSummary(R.string.enable_notification_on_notification_bar);
            appNotificationPref.setChecked(this.appNotificationEnabled);
            appNotificationPref.setDefaultValue(this.appNotificationEnabled);
            appNotificationPref.setOnPreferenceChangeListener(this);
            root.addPreference(appNotificationPref);
        }
        Preference contactUsPreference = new Preference(this);
        contactUsPreference.setTitle(R.string.contact_us_label);
        contactUsPreference.setSummary(R.string.contact_us_summary);
        contactUsPreference.setKey("contact_us_pref");
        Intent intent4 = new Intent(this, ContactUsActivity.class);
        contactUsPreference.setIntent(intent4);
        root.addPreference(contactUsPreference);
        // A tap is handled in onPreferenceClick, which opens the about screen.
        Preference s15 = new Preference(this);
        s15.setTitle(R.string.about_us);
        s15.setKey("key_about_us");
        s15.setSummary("1.1.44_08Aug24");
        s15.setOnPreferenceClickListener(this);
        root.addPreference(s15);
        Preference privacyPolicyPreference = new Preference(this);
        privacyPolicyPreference.setTitle(R.string.privacy_policy);
        privacyPolicyPreference.setKey("key_privacy_policy");
        privacyPolicyPreference.setOnPreferenceClickListener(this);
        root.addPreference(privacyPolicyPreference);
        // Attaching the finished root makes the tree visible; findPanicScreen with null and
        // findPreference below depend on it.
        setPreferenceScreen(root);
        AnalyticsHelper.setCurrentScreen2(this, "CommonSettingsActivity");

        // With an "op" extra of 898 the panic screen is opened as if tapped: findPanicScreen
        // returns its parent, root, and onItemClick on root with the panic entry's order as the
        // position opens it. Order equals position while entries keep the default as-added
        // ordering; the panic screen is third on root, so order 2. The contact dialog then shows
        // on top.
        if (extras != null && extras.containsKey("op") && extras
                .getInt("op") == 898) {
            PreferenceScreen ps = this.findPanicScreen(null);
            if (ps != null) {
                ps.onItemClick(null, null, (this.findPreference("panic_pref_key")).getOrder(), 0L);
            }
            showContactDialog();
        }
    }

    /**
     * Inflates the settings menu through the delegate's inflater.
     */
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home acts as back. The admin item opens admin settings directly when Config says admin mode
     * is on, otherwise prompts through showAdminDialog. Every other item is reported as handled
     * without any action.
     */
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_admin:
                if (CommonSettingsActivity.isAdminMode()) {
                    Intent adminIntent = new Intent(this, MembersListMultipurposeActivity.class);
                    adminIntent.putExtra(FamilyContant.tag, "AdminSettings");
                    startActivity(adminIntent);
                } else {
                    showAdminDialog();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Forwarded so the delegate can finish its setup after the activity's own onPostCreate.
     */
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * Forwarded so the delegate is told the activity has resumed.
     */
    public final void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    /**
     * One handler for every editable entry, dispatched on key: each branch updates its field and
     * writes it to the SettingPreference file, then updateSummaries refreshes the text. Returning
     * true lets the preference keep the new value; false, for empty panic text or any exception
     * such as a non-numeric number, leaves it unchanged. Checkbox values arrive as Boolean, so
     * toString yields "true" or "false" for Boolean.valueOf.
     */
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        String stringValue = newValue.toString();
        LogWriter.log(Log.DEBUG, "onPreferenceChange : " + stringValue);
        try {
            // Choosing the second map type gives index 1 and stores 2; a value not found gives -1
            // and stores 0.
            if (preference.getKey().equals("key_map_type")) {
                this.mapType = 1 + this.mapTypePreference
                        .findIndexOfValue(newValue.toString());
                putIntPref(this, this.mapType, "key_map_type");
            } else if (preference.getKey().equals("key_language_support")) {
                LogWriter.log(Log.DEBUG, "selected language : " + this.languageIndex + " new Value : " + this.languagePreference.findIndexOfValue(newValue.toString()));
                // Only a real change restarts: the splash screen starts with NEW_TASK and
                // CLEAR_TASK, clearing the task so every screen is rebuilt with the new language,
                // and this activity finishes. The branch returns before updateSummaries since the
                // screen is closing.
                if (this.languageIndex != this.languagePreference.findIndexOfValue(newValue.toString())) {
                    this.languageIndex = this.languagePreference
                            .findIndexOfValue(newValue.toString());
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "On pref click :: mSelectedLanguageIndex : " + this.languageIndex);
                    }
                    this.languagePreference.setSummary(getLanguageLabel(this.languageIndex));
                    this.languagePreference.setValue(getLanguageLabel(this.languageIndex));
                    putIntPref(this, this.languageIndex, "key_language_support");
                    String tag = FamilyContant.tag;
                    NetworkConnectivityListener listener = CallService.connectivityListener;
                    Intent splashIntent = new Intent(this, ZaldaVikSplashScreen.class);
                    splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(splashIntent);
                    finish();
                }
                return true;
            } else if (preference.getKey().equals("key_font_size")) {
                // Integer.valueOf throws on a non-numeric value, which the catch turns into a
                // rejected change.
                this.fontSizeIndex = Integer.valueOf(newValue.toString());
                putIntPref(this, this.fontSizeIndex, "key_font_size");
            } else if (preference.getKey().equals("key_panic_button")) {
                // Empty text is refused with a toast; returning false keeps the earlier text.
                if (stringValue.isEmpty()) {
                    Toast.makeText(this, R.string.enter_valid_text, Toast.LENGTH_SHORT)
                            .show();
                    return false;
                }
                this.panicButtonText = stringValue;
                putStringPref(this, "key_panic_button", this.panicButtonText);
            } else if (preference.getKey().equals("key_panic_time")) {
                this.panicTime = Integer.parseInt(stringValue);
                putIntPref(this, this.panicTime, "key_panic_time");
            } else if (preference.getKey().equals("key_my_location")) {
                this.myLocationEnabled = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_my_location", this.myLocationEnabled);
            } else if (preference.getKey().equals("key_sms_enable")) {
                this.smsEnabled = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_sms_enable", this.smsEnabled);
            } else if (preference.getKey().equals("key_phone_enable")) {
                this.phoneEnabled = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_phone_enable", this.phoneEnabled);
            } else if (preference.getKey().equals("key_message_notification")) {
                this.messageNotificationEnabled = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_message_notification", this.messageNotificationEnabled);
            } else if (preference.getKey().equals("key_checkin_notification")) {
                this.checkinNotificationEnabled = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_checkin_notification", this.checkinNotificationEnabled);
            } else if (preference.getKey().equals("key_geofence_notification")) {
                this.geofenceNotificationEnabled = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_geofence_notification", this.geofenceNotificationEnabled);
            } else if (preference.getKey().equals("key_speed_notification")) {
                this.speedNotificationEnabled = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_speed_notification", this.speedNotificationEnabled);
            } else if (preference.getKey().equals("key_visibility")) {
                this.visibilityEnabled = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_visibility", this.visibilityEnabled);
            } else if (preference.getKey().equals("key_vibration")) {
                // The stored value is the position of the chosen label, not the label.
                this.vibrationIndex = this.vibrationPreference
                        .findIndexOfValue(newValue.toString());
                putIntPref(this, this.vibrationIndex, "key_vibration");
                // From API level O a channel's sound, vibration and light cannot change once it
                // exists, so the channel whose id Config holds is deleted and the stored id
                // blanked; the new setting can only apply to a channel created afterwards. The LED
                // and ringtone branches repeat this.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.deleteNotificationChannel(Config.getString2("notification_channel_id"));
                    Config.setString("notification_channel_id", "");
                }
            } else if (preference.getKey().equals("key_led_pref")) {
                this.ledIndex = this.ledPreference.findIndexOfValue(newValue
                        .toString());
                putIntPref(this, this.ledIndex, "key_led_pref");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.deleteNotificationChannel(Config.getString2("notification_channel_id"));
                    Config.setString("notification_channel_id", "");
                }
            } else if (preference.getKey().equals("key_turn_on_screen")) {
                this.turnOnScreenEnabled = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_turn_on_screen", this.turnOnScreenEnabled);
            } else if (preference.getKey().equals("key_ringtone_pref")) {
                // The raw URI string is stored as received; getRingtonePref resolves it later.
                this.ringtonePath = stringValue;
                LogWriter.log(Log.DEBUG, "ringtonPath : " + this.ringtonePath);
                putStringPref(this, "key_ringtone_pref", this.ringtonePath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.deleteNotificationChannel(Config.getString2("notification_channel_id"));
                    Config.setString("notification_channel_id", "");
                }
            } else if (preference.getKey().equals("key_speed_unit")) {
                this.speedUnitIndex = this.speedUnitPreference
                        .findIndexOfValue(newValue.toString());
                putIntPref(this, this.speedUnitIndex, "key_speed_unit");
            } else if (preference.getKey().equals("key_app_notification_enable")) {
                // Stores the toggle shown only on API levels up to 26 by onCreate.
                this.appNotificationEnabled = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_app_notification_enable", this.appNotificationEnabled);
                String tag = FamilyContant.tag;
                NetworkConnectivityListener listener = CallService.connectivityListener;
            } else if (preference.getKey().equals("key_media_download_enable")) {
                this.mediaDownloadEnabled = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_media_download_enable", this.mediaDownloadEnabled);
            } else if (preference.getKey().equals("key_show_hospitals")) {
                this.showHospitals = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_show_hospitals", this.showHospitals);
            } else if (preference.getKey().equals("key_show_atms")) {
                this.showAtms = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_show_atms", this.showAtms);
            } else if (preference.getKey().equals("key_show_fuel_stations")) {
                this.showFuelStations = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_show_fuel_stations", this.showFuelStations);
            } else if (preference.getKey().equals("key_show_police_stations")) {
                this.showPoliceStations = Boolean.valueOf(stringValue);
                putBooleanPref(this, "key_show_police_stations", this.showPoliceStations);
            }
            // Reached by every branch except language, including keys that match no branch.
            updateSummaries();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Handles action entries by key and returns true, marking the click handled, for every key.
     */
    public final boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("key_about_us")) {
            startActivity(new Intent(this, AboutZaldaVikActivity.class));
        } else if (preference.getKey().equals("key_admin_setting")) {
            if (CommonSettingsActivity.isAdminMode()) {
                Intent adminIntent = new Intent(this, MembersListMultipurposeActivity.class);
                adminIntent.putExtra(FamilyContant.tag, "AdminSettings");
                startActivity(adminIntent);
            } else {
                showAdminDialog();
            }
        } else if (preference.getKey().equals("change_password")) {
            Intent changepassIntent = new Intent(this, ChangeFamilyPasswordActivity.class);
            startActivity(changepassIntent);
        } else if (preference.getKey().equals("key_parent_mode")) {
            // A CheckBoxPreference toggles itself before its click listener runs, so resetting it
            // to parentMode undoes that toggle and the box moves only when parentMode really
            // changes. Turning off is immediate and saved through DatabaseInterface.setAdminMode;
            // turning on needs the password check in showParentModeDialog.
            parentModePreference.setChecked(parentMode);
            if (parentMode) {
                parentMode = false;
                DatabaseInterface.setAdminMode(Config.getFamilyId(), parentMode);
                updateSummaries();
            } else {
                showParentModeDialog();
            }
        } else if (preference.getKey().equals("key_app_theme")) {
            // The chooser reports a view whose tag is the theme value. A value different from the
            // stored one (default 301) offers a restart; only pressing Restart stores it, finishes
            // every tracked FamilyViewActivity, starts the splash screen and finishes this
            // activity. Picking the current theme only shows a notice.
            ColorChooserDialog dialog = new ColorChooserDialog(this);
            dialog.setTitle(R.string.select_app_theme);
            dialog.colorListener = new ColorListener() {
                @Override
                public final void onColorSelected(View view) {
                    appThemeIndex = (int) view.getTag();
                    int currentTheme = getIntPref(CommonSettingsActivity.this, 301, "key_app_theme");
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "appTheme : " + appThemeIndex + " , current appTheme : " + currentTheme);
                    }
                    if (CommonSettingsActivity.this.appThemeIndex != currentTheme) {
                        AlertDialog.Builder restartDialog = new AlertDialog.Builder(CommonSettingsActivity.this);
                        restartDialog.setMessage(R.string.restart_app_msg);
                        restartDialog.setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                putIntPref(CommonSettingsActivity.this, CommonSettingsActivity.this.appThemeIndex, "key_app_theme");
                                dialog.dismiss();
                                if (FamilyViewActivity.activeInstances != null) {
                                    for (int i = 0; i < FamilyViewActivity.activeInstances.size(); i++) {
                                        ((Activity) FamilyViewActivity.activeInstances.elementAt(i)).finish();
                                    }
                                }
                                Intent intent = new Intent(CommonSettingsActivity.this, ZaldaVikSplashScreen.class);
                                startActivity(intent);
                                String tag = FamilyContant.tag;
                                NetworkConnectivityListener listener = CallService.connectivityListener;
                                CommonSettingsActivity.this.finish();
                            }
                        });
                        restartDialog.create().show();
                    } else {
                        AlertDialog.Builder changeDialog = new AlertDialog.Builder(CommonSettingsActivity.this);
                        changeDialog.setMessage(R.string.app_theme_change_msg);
                        changeDialog.setPositiveButton(CommonSettingsActivity.this.getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        changeDialog.create().show();
                    }
                }
            };
            dialog.show();
        } else if (preference.getKey().equals("key_contact")) {
            showContactDialog();
            return true;
        } else if (preference.getKey().equals("key_notification_title")) {
            // Edits the notification title in a non-cancelable dialog prefilled with the current
            // title; OK stores whatever was typed, including empty text, and refreshes summaries.
            LayoutInflater factory = LayoutInflater.from(this);
            final View deleteDialogView = factory.inflate(R.layout.edittext_dialog_layout, null);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setView(deleteDialogView);
            alertDialog.setTitle(getString(R.string.notification_title_summary));
            final EditText text = (EditText) deleteDialogView.findViewById(R.id.edit_text);
            if (this.notificationTitle != null) {
                text.setText(this.notificationTitle);
            }
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    String titleName = text.getText().toString();
                    CommonSettingsActivity.this.notificationTitle = titleName;
                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "title in summary : " + CommonSettingsActivity.this.notificationTitle);
                    }
                    putStringPref(CommonSettingsActivity.this, "key_notification_title", CommonSettingsActivity.this.notificationTitle);
                    updateSummaries();
                }
            });
            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.create().show();
        } else if (preference.getKey().equals("key_notification_image")) {
            // Built once and cached in iconDialog. The list keeps icons in array order and drops
            // any resource id already seen earlier, so a repeated id appears once.
            if (iconDialog == null) {
                final int[] icons = {
                        android.R.drawable.ic_dialog_alert,
                        android.R.drawable.ic_dialog_info,
                        android.R.drawable.ic_dialog_map,
                        android.R.drawable.ic_dialog_dialer,
                        R.drawable.footsteps,
                        android.R.drawable.stat_notify_chat,
                        android.R.drawable.stat_notify_error,
                        android.R.drawable.stat_notify_more,
                        android.R.drawable.stat_notify_sync,
                        android.R.drawable.ic_dialog_email,
                        android.R.drawable.stat_notify_voicemail,
                        android.R.drawable.ic_popup_reminder,
                        android.R.drawable.ic_lock_idle_alarm,
                        R.drawable.zaldavik};

                List<Map<String, Integer>> aList = new ArrayList<>();
                int i = 0;
                for (final int icon : icons) {
                    boolean found = false;
                    // Compares only with the icons before position i, so the first occurrence of
                    // an id wins.
                    for (int j = 0; j < i; j++) {
                        if (icon == icons[j]) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        Map<String, Integer> hm = new HashMap<>();
                        hm.put("icon", icon);
                        aList.add(hm);
                    }
                    i++;
                }

                final SimpleAdapter adapter = new SimpleAdapter(this, aList,
                        R.layout.list_item_imageview, new String[]{"icon"},
                        new int[]{R.id.list_icon}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Each row gets a white background after the default view is built.
                        View itemView = super.getView(position, convertView, parent);
                        itemView.setBackgroundColor(CommonSettingsActivity.this.getResources().getColor(android.R.color.white));
                        return itemView;
                    }
                };
                // The binder puts the Integer resource id into ImageView rows itself; returning
                // false for any other view leaves it to SimpleAdapter's default binding.
                adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                    public boolean setViewValue(View view, Object data, String textRepresentation) {
                        if (view instanceof ImageView) {
                            Drawable d = getResources().getDrawable(((Integer) data).intValue());
                            ((ImageView) view).setImageDrawable(d);
                            return true;
                        }
                        return false;
                    }
                });

                AlertDialog.Builder iconPickerBuilder = new AlertDialog.Builder(this);
                iconPickerBuilder.setTitle(R.string.notification_select_icon_dialog_title);
                iconPickerBuilder.setCancelable(true);
                iconPickerBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        HashMap selectedItem = (HashMap) adapter.getItem(which);
                        if (LogWriter.isLoggable(Log.INFO)) {
                            LogWriter.log(Log.INFO, "Image id is " + selectedItem.get("icon"));
                        }
                        // The drawable resource id itself is stored under key_notification_image.
                        int id = (int) selectedItem.get("icon");
                        putIntPref(CommonSettingsActivity.this, id, "key_notification_image");
                    }
                });
                iconDialog = iconPickerBuilder.create();
            }
            iconDialog.show();
            return true;
        } else if (preference.getKey().equals("key_panic_button")) {
            // Copies the in-memory panicButtonText into the preference's own text value.
            panicButtonPreference.setText(panicButtonText);
            return true;
        } else if (preference.getKey().equals("key_privacy_policy")) {
            String url = getResources().getString(R.string.privacy_policy_url);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // Started only when some activity can handle the link, which avoids
            // ActivityNotFoundException when nothing can open it.
            if (i.resolveActivity(getPackageManager()) != null) {
                this.startActivity(i);
            }
        }
        return true;
    }

    /**
     * The superclass call comes first because it opens a nested screen and creates its dialog. For
     * the four keyed screens the dialog's status bar takes the accent color and a Toolbar with the
     * screen title and a back arrow is inserted at the top of its layout; the arrow dismisses the
     * dialog. Any exception, such as an unexpected layout nesting, is swallowed, leaving the
     * dialog without a toolbar.
     */
    public final boolean onPreferenceTreeClick(PreferenceScreen ps, Preference preference) {

        super.onPreferenceTreeClick(ps, preference);
        if (preference instanceof PreferenceScreen) {
            String key = preference.getKey();
            if(key != null && (key.equals("acc_pref_key") || key.equals("appearance_pref_screen")

                || key.equals("panic_pref_key") || key.equals("notification_pref_screen")))
            {
                final PreferenceScreen preferenceScreen = (PreferenceScreen) preference;
                try {
                    final Dialog dialog = preferenceScreen.getDialog();
                    if (dialog != null) {
                        LinearLayout toolbarContainer;
                        int androidVersion = Build.VERSION.SDK_INT;
                        Window dialogWindow = dialog.getWindow();
                        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        dialogWindow.setStatusBarColor(getResources().getColor(BaseAppCompatActivity.colorAccent));
                        // From API 24 the list sits one level deeper in the dialog's layout, so
                        // the LinearLayout that takes the toolbar is the list's grandparent
                        // instead of its parent.
                        if (androidVersion >= 24) {
                            toolbarContainer = (LinearLayout) dialog.findViewById(android.R.id.list).getParent().getParent();
                        } else {
                            toolbarContainer = (LinearLayout) dialog.findViewById(android.R.id.list).getParent();
                        }
                        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, toolbarContainer, false);
                        // Saving is turned off so this added toolbar does not take part in the
                        // dialog's view-state restore.
                        toolbar.setSaveEnabled(false);
                        toolbarContainer.addView(toolbar, 0);
                        toolbar.setTitle(preferenceScreen.getTitle());
                        toolbar.setNavigationIcon(com.google.android.material.R.drawable.abc_ic_ab_back_material);
                        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The dismiss is skipped once Helper reports the activity gone.
                                if (!Helper.isActivityGone(CommonSettingsActivity.this)) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * When request code 3 returns exactly one granted result, the picker is started through
     * Helper, the same step the contact dialog's suggestion button takes when permission is
     * already held.
     */
    public final void onRequestPermissionsResult(int key, String[] value, int[] results) {
        if (key == 3 &&
                results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED) {
            Helper.getInstance().createStartIntent(this);
        }
        super.onRequestPermissionsResult(key, value, results);
    }

    /**
     * Reloads the fields and refreshes summaries on every start, so values changed while another
     * screen was on top are shown.
     */
    public final void onStart() {
        super.onStart();
        loadSettings();
        updateSummaries();
    }


    /**
     * Each time the activity stops, a new CustoSetting instance runs sendSettingAsync.
     */
    public final void onStop() {
        super.onStop();
        new CustoSetting().sendSettingAsync();
    }

    /**
     * Keeps the AppCompat toolbar title in step with the activity title.
     */
    public final void onTitleChanged(CharSequence charSequence, int paramInt) {
        super.onTitleChanged(charSequence, paramInt);
        getDelegate().setTitle(charSequence);
    }

    /**
     * Rebuilds every summary from the fields, so it needs the preferences onCreate builds. List
     * summaries use position lookup with the first label as fallback; the contact summary shows
     * the number alone or "number (name)".
     */
    public final void updateSummaries() {
        this.mapTypePreference.setSummary(getMapTypeLabel(this.mapType - 1));
        this.fontSizePreference.setSummary(getFontSizeLabel(this.fontSizeIndex));
        ListPreference fontSizePreference = this.speedUnitPreference;
        int selectedUnit = this.speedUnitIndex;
        String[] unitLabels = getResources().getStringArray(R.array.speed_unit);
        String unitLabel = unitLabels[0];
        if (selectedUnit >= 0 && selectedUnit < unitLabels.length) {
            unitLabel = unitLabels[selectedUnit];
        }
        fontSizePreference.setSummary(unitLabel);
        this.panicButtonPreference.setSummary(panicButtonText);
        this.panicTimePreference.setSummary(String.valueOf(this.panicTime) + " sec");
        this.myLocationPreference
                .setSummary(R.string.enable_location_summary);
        this.smsPreference.setSummary(R.string.enable_send_sms_summary);
        this.phonePreference.setSummary(R.string.enable_call_summary);
        // contactName is never null here: loadSettings reads it with an empty-string default, and
        // a null write in onActivityResult removes the key.
        this.contactPreference.setSummary(contactName.isEmpty() ? contactNumber : contactNumber + " (" + contactName + ")");
        ListPreference ledPreference = this.ledPreference;
        int i83 = this.ledIndex;
        String[] i84 = this.getResources().getStringArray(R.array.led_color_values);
        String i85 = i84[0];
        if (i83 >= 0 && i83 < i84.length) {
            i85 = i84[i83];
        }
        ledPreference.setSummary(i85);
        ListPreference localListPreference6 = this.vibrationPreference;
        int paramContext = this.vibrationIndex;

        String[] arrayOfString7 = this.getResources().getStringArray(R.array.vibration_pattern_label);
        String str6 = arrayOfString7[0];
        if ((paramContext >= 0) && (paramContext < arrayOfString7.length))
        {
            str6 = arrayOfString7[paramContext];
        }
        localListPreference6.setSummary(str6);
        this.mediaDownloadPreference.setChecked(this.mediaDownloadEnabled);
        this.parentModePreference.setChecked(parentMode);
        this.parentModePreference.setSummary(getString(parentMode ? R.string.parentMode : R.string.normal_user));

        // A null (silence) or empty choice gives "Default". Otherwise the URI is queried for its
        // "_data" file path and getRingtoneName turns that into a name; a missing cursor, column
        // or row leaves the path empty or throws, which is logged.
        if (!TextUtils.isEmpty(getRingtonePref(this))) {
            String strRingtoneName;
            Uri ringtoneUri = Uri.parse(getRingtonePref(this));
            ContentResolver localContentResolver = getContentResolver();
            String[] arrayOfString = {"_data"};
            Cursor cursor = null;
            String path = "";
            try {
                cursor = localContentResolver.query(ringtoneUri, arrayOfString, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    path = cursor.getString(cursor.getColumnIndex(arrayOfString[0]));
                }
            } catch (Exception e) {
                LogWriter.logException(e);
                path = "";
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            strRingtoneName = getRingtoneName(path);
            LogWriter.log(Log.DEBUG, "Ringtone name 1 : " + strRingtoneName);
            if (TextUtils.isEmpty(strRingtoneName)) {
                // Fallback when the query gave no name: it takes the URI from its last "/" up to,
                // but not including, its final character and runs getRingtoneName on that; a tail
                // without a dot yields an empty name, which the next check turns into "Default".
                path = getRingtonePref(this).substring(getRingtonePref(this).lastIndexOf("/"), getRingtonePref(this).length() - 1);
                strRingtoneName = getRingtoneName(path);
                LogWriter.log(Log.DEBUG, "Ringtone name 2 : " + strRingtoneName);
            }
            if (TextUtils.isEmpty(strRingtoneName)) {
                strRingtoneName = "Default";
            }
            ringtonePreference.setSummary(strRingtoneName);
        } else {
            ringtonePreference.setSummary("Default");
        }
        // Keeps the ringtone picker's default in step with the resolved choice, which is null for
        // silence.
        ringtonePreference.setDefaultValue(getRingtonePref(this));
    }

    /**
     * Started by showParentModeDialog after it stores the password in Config. onPreExecute shows a
     * non-cancelable spinner, doInBackground calls Authorize.authorize(2, false) off the main
     * thread, and onPostExecute, back on the main thread, treats 200 as success: parentMode turns
     * on, is saved through DatabaseInterface and summaries refresh. Toasts use the context held in
     * FamilyContant.appContext rather than the activity.
     */
    public class ValidatePasswordRequest extends AsyncTask<Void, Void, Integer> {
        /**
         * Built with the activity as context when the task object is created; AsyncTask allows one
         * execute per instance, so each attempt creates a new task.
         */
        public final ProgressDialog progressDialog = new ProgressDialog(CommonSettingsActivity.this);

        public final Integer doInBackground(Void... arg0) {
            final int response = net.zaldavik.android.core.Authorize.authorize(2, false);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result : " + response);
            }
            return response;
        }

        public final void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        public final void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 200) {
                parentMode = true;
                DatabaseInterface.setAdminMode(Config.getFamilyId(), parentMode);
                updateSummaries();
                Toast.makeText(FamilyContant.appContext, getString(R.string.parentMode), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(FamilyContant.appContext, R.string.auth_failed_msg, Toast.LENGTH_LONG).show();
            }
            // The spinner is dismissed only while Helper reports the activity alive.
            if (!Helper.isActivityGone(CommonSettingsActivity.this)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        public final void onPreExecute() {
            this.progressDialog.setTitle(CommonSettingsActivity.this.getResources().getString(R.string.please_wait));
            this.progressDialog.setMessage(CommonSettingsActivity.this.getResources().getString(R.string.dialog_remove_admin_message));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }

    /**
     * Same authorization call and spinner as ValidatePasswordRequest, started from
     * showAdminDialog; a 200 result opens MembersListMultipurposeActivity in admin-settings mode
     * instead of changing parentMode, and its failure toast uses the activity context.
     */
    public class sendAuthRequest extends AsyncTask<Void, Void, Integer> {
        public final ProgressDialog progressDialog;

        public sendAuthRequest() {
            this.progressDialog = new ProgressDialog(CommonSettingsActivity.this);
        }

        public final Integer doInBackground(Void... arg0) {
            int result = net.zaldavik.android.core.Authorize.authorize(2, false);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result : " + result);
            }
            return result;
        }

        public final void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        public final void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 200) {
                Intent adminIntent = new Intent(CommonSettingsActivity.this, MembersListMultipurposeActivity.class);
                adminIntent.putExtra(FamilyContant.tag, "AdminSettings");
                startActivity(adminIntent);
            } else {
                Toast.makeText(CommonSettingsActivity.this, R.string.auth_failed_msg, Toast.LENGTH_LONG).show();
            }
            if (!Helper.isActivityGone(CommonSettingsActivity.this)) {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            }
        }

        public final void onPreExecute() {
            this.progressDialog.setTitle(CommonSettingsActivity.this.getResources().getString(R.string.please_wait));
            this.progressDialog.setMessage(CommonSettingsActivity.this.getResources().getString(R.string.dialog_remove_admin_message));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }

    /**
     * Password prompt for admin settings, wired like showParentModeDialog: a non-empty password is
     * saved to Config, then sendAuthRequest runs only when CallService.connectivityListener exists
     * and the device is connected; offline shows Helper's settings dialog, and an empty password
     * does nothing.
     */
    public final void showAdminDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        @SuppressLint("InflateParams") final View deleteDialogView = factory.inflate(R.layout.edittext_dialog_layout, null);
        AlertDialog.Builder adminDialog = new AlertDialog.Builder(this);
        adminDialog.setTitle(R.string.admin_login_title);
        adminDialog.setMessage(getResources().getString(R.string.email) + " : " + Config.getString2("emailid"));
        adminDialog.setView(deleteDialogView);
        final EditText text = (EditText) deleteDialogView.findViewById(R.id.edit_text);
        text.setSingleLine(true);
        text.setTransformationMethod(PasswordTransformationMethod.getInstance());
        adminDialog.setCancelable(false);
        adminDialog.setIcon(R.drawable.ic_dialog_alert_holo_light);
        adminDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                String sPassword = text.getText().toString();
                if (!TextUtils.isEmpty(sPassword)) {
                    Config.setString("adminpassword", sPassword);
                    if (CallService.connectivityListener != null) {
                        if (Connectivity.isConnected(CommonSettingsActivity.this)) {
                            new sendAuthRequest().execute();
                        } else {
                            Helper.showSettingsDialog(CommonSettingsActivity.this);
                        }
                    } else {
                        String tag = FamilyContant.tag;
                    }
                }
            }
        });
        adminDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = adminDialog.create();
        alert.show();
    }

    public final void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    /**
     * Phone-number dialog used by the contact entry and the op 898 launch, prefilled with the
     * current number unless it is the demo number. OK saves the typed text only if it is a valid
     * phone number or empty and differs from the stored one ("0" when none is stored), clearing
     * the contact name since a typed number has no picked name. An invalid entry such as "12345"
     * changes nothing on disk, though the field keeps it until the next loadSettings.
     */
    public final void showContactDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        @SuppressLint("InflateParams") final View deleteDialogView = factory.inflate(R.layout.edittext_dialog_layout, null);
        AlertDialog.Builder contactDialog = new AlertDialog.Builder(this);
        contactDialog.setTitle(R.string.set_contact_number_title);
        contactDialog.setCancelable(false);
        contactDialog.setView(deleteDialogView);
        contactDialog.setMessage(R.string.set_contact_number_message);
        final EditText text = (EditText) deleteDialogView.findViewById(R.id.edit_text);
        text.setHint(R.string.enter_phone);
        text.setInputType(InputType.TYPE_CLASS_PHONE);
        if (!TextUtils.isEmpty(contactNumber)) {
            if (!contactNumber.equalsIgnoreCase(getString(R.string.demo_number))) {
                text.setText(contactNumber);
            } else {
                text.setText("");
            }
        }
        contactDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                String phoneNumber = text.getText().toString();
                contactNumber = phoneNumber;
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "contact in summary : " + contactNumber +
                            "\nisValid : " + isValidPhone(contactNumber) +
                            "\nContact in pref : " + getStringPref(CommonSettingsActivity.this, "key_contact", "0"));
                }
                String oldContact = getStringPref(CommonSettingsActivity.this, "key_contact", "0");
                if ((isValidPhone(contactNumber) || TextUtils.isEmpty(contactNumber)) &&
                        !contactNumber.equalsIgnoreCase(oldContact)) {
                    contactName = "";
                    LogWriter.log(Log.DEBUG, "contactName : " + contactName);
                    putStringPref(CommonSettingsActivity.this, "key_contact", contactNumber);
                    putStringPref(CommonSettingsActivity.this, "key_contact_name", contactName);
                    updateSummaries();
                }
            }
        });
        // Suggestion button: asks for contacts permission when missing, with the answer arriving
        // in onRequestPermissionsResult; otherwise starts Helper's picker intent at once.
        contactDialog.setNeutralButton(R.string.suggestion_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!PermissionManager
                        .hasContactsPermission(
                                CommonSettingsActivity.this)) {
                    PermissionManager
                            .requestContactsPermission(
                                    CommonSettingsActivity.this);
                } else {
                    Helper.getInstance().createStartIntent(CommonSettingsActivity.this);
                }
            }
        });
        contactDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = contactDialog.create();
        alert.show();
    }

    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }
}
