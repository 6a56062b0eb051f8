/*
 * Shows one family member's location-update interval, GPS and speed-limit settings on a preference
 * screen with an AppCompat toolbar, and lets an admin edit them. The member is picked by the
 * "uuId" intent extra. loadSettings copies its stored settings into plain fields. Preference
 * listeners and two custom dialogs (an interval seek bar and a speedometer gauge with step
 * buttons) edit those fields. updateSummaries refreshes the summaries, copies the fields back into
 * the stored settings and sets settingsChanged, which onStop checks before sending the settings
 * asynchronously.
 */
package net.zaldavik.android;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.MemberSetting;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.MemberSettingResponse;
import net.zaldavik.android.speedometer.SpeedometerGauge;

/**
 * Settings screen for admin users
 */
public class AdminSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Set by updateSummaries once an edited value has been copied into memberSettingResponse;
     * onStop reads it to decide whether to upload. Nothing in this class sets it back to false.
     */
    public boolean settingsChanged = false;

    public Preference locationPref;
    public EditTextPreference gpsIntervalPref, speedLimitEditPref;
    public CheckBoxPreference gpsEnablePref, speedEnablePref;
    public Preference speedLimitPref;

    /**
     * The member's stored settings, fetched in onCreate; the int and boolean fields below are
     * working copies that the listeners edit before updateSummaries writes them back.
     */
    public MemberSettingResponse memberSettingResponse;
    public String uuid;

    /**
     * Seconds between location updates as chosen in the seek-bar dialog; updateSummaries compares
     * and writes it against gps.interval.
     */
    public int scanInterval;
    public int fileSize;
    public int gpsInterval;
    public int speedLimit;
    public boolean gpsEnabled;
    public boolean speedEnabled;
    public boolean commOverData;
    /**
     * Lowest speed limit the admin may choose: 40 for km/h, 25 for mile/h. loadSettings sets it
     * again on every call.
     */
    public int minSpeed = 40;
    public boolean useMiles = false;

    /**
     * Load settings from the member's stored settings
     */
    public final void loadSettings() {
        if (LogWriter.isLoggable(Log.INFO) && LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG,"init()");
        }
        // Each call overwrites every working field from memberSettingResponse, so edits not yet
        // copied back by updateSummaries are lost.
        scanInterval = memberSettingResponse.gps.interval;
        fileSize = memberSettingResponse.fileSizeLimit;
        gpsInterval = memberSettingResponse.gps.interval;
        speedLimit = memberSettingResponse.speedLimit;
        gpsEnabled = memberSettingResponse.gps.enabled;
        speedEnabled = memberSettingResponse.speedLimitEnabled;
        commOverData = memberSettingResponse.communicationOverDataAllowed;
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG,"scanInterval : " + scanInterval + " , isCommOverData : " + commOverData + " , isGpsEnable : " + gpsEnabled + " , isSpeedEnable : " + speedEnabled);
        }
        // The unit comes from the app-wide preference "key_speed_unit", read with default 0. Only
        // the value 1 selects miles. For example, unit 1 gives useMiles true and minSpeed 25, and
        // any other value gives km and 40.
        int unit = CommonSettingsActivity.getIntPref(FamilyContant.appContext, 0, "key_speed_unit");
        useMiles = false;
        if( unit==1 ) useMiles = true;
        minSpeed = 40;
        if( useMiles ) minSpeed = 25;

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Theme and the AppCompat delegate are set up before super.onCreate, because
        // AppCompatDelegate requires installViewFactory to run before that call so its view
        // factory is in place for inflation.
        setTheme(BaseAppCompatActivity.themeResId);
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // uuid stays null when the intent carries no extras. It is used for the title, the
        // settings lookup and the upload.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            uuid = extras.getString("uuId");
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG,"uuid : " + uuid);
            }
        }
        this.setTitle(GetFamilyMembers.getMemberName(uuid,Config.getFamilyId()));

        // The preference list layout is taken out of the content root and added back after the
        // toolbar, so both share one parent in that order. The cast requires that first child to
        // be a LinearLayout.
        ViewGroup contentRoot = (ViewGroup) findViewById(android.R.id.content);
        View activityContent = (LinearLayout) contentRoot.getChildAt(0);
        contentRoot.removeAllViews();
        // Inflated with attachToRoot false so it can be added explicitly further down, before the
        // list.
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, contentRoot, false);
        findViewById(R.id.toolbar);
        // Makes the toolbar the action bar, which setDisplayHomeAsUpEnabled and the home case in
        // onOptionsItemSelected rely on.
        getDelegate().setSupportActionBar(toolbar);

        final TypedValue typedValue = new TypedValue();
        int actionBarHeight = 0;
        // The top padding is the theme's actionBarSize converted to pixels. The fallback reads the
        // toolbar's height, which is 0 for a view that has not been laid out yet.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight=TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        } else {
            actionBarHeight=toolbar.getHeight();
        }
        // The padding keeps the list below the toolbar, which is added to the same parent first.
        activityContent.setPadding(0,actionBarHeight,0,0);

        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        contentRoot.addView(toolbar);
        contentRoot.addView(activityContent);

        //init
        memberSettingResponse = MemberSetting.getMemberSettingResponse(uuid);
        // Runs before any preference is built, because the checked states and summaries below read
        // the fields it fills.
        loadSettings();

        // Preferences are built in code. Each has a fixed key that onPreferenceChange and
        // onPreferenceClick compare against.
        final PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(this);

        PreferenceCategory locationCat = new PreferenceCategory(this);
        locationCat.setTitle(R.string.key_location);
        preferenceScreen.addPreference(locationCat);

        //location update
        locationPref = new Preference(this);
        locationPref.setTitle(R.string.key_location_update);
        locationPref.setKey("key_location_update");
        // A click opens the interval seek-bar dialog in onPreferenceClick; the preference has no
        // stored value of its own.
        locationPref.setOnPreferenceClickListener(this);
        preferenceScreen.addPreference(locationPref);

        PreferenceCategory gpsCat = new PreferenceCategory(this);
        gpsCat.setTitle(R.string.key_gps);

        // gps enable
        gpsEnablePref = new CheckBoxPreference(this);
        gpsEnablePref.setTitle(R.string.key_gps_enable);
        gpsEnablePref.setKey("key_gps_enable");
        gpsEnablePref.setChecked(gpsEnabled);
        // Not persistent, so the checkbox value is not written to shared preferences. It reaches
        // the member's settings only through onPreferenceChange and updateSummaries.
        gpsEnablePref.setPersistent(false);
        gpsEnablePref.setOnPreferenceChangeListener(this);

        // gps interval
        gpsIntervalPref = new EditTextPreference(this);
        gpsIntervalPref.setTitle(R.string.key_gps_interval);
        gpsIntervalPref.setDialogTitle(R.string.key_gps_interval);
        gpsIntervalPref.setKey("key_gps_interval");
        gpsIntervalPref.setSummary(String.valueOf(gpsInterval));
        gpsIntervalPref.setText(String.valueOf(gpsInterval));
        gpsIntervalPref.setPersistent(false);
        gpsIntervalPref.setOnPreferenceChangeListener(this);
        // The phone input type brings up a numeric keypad. Text that still fails to parse is
        // refused by the catch in onPreferenceChange.
        gpsIntervalPref.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);


        PreferenceCategory speedCat = new PreferenceCategory(this);
        speedCat.setTitle(R.string.key_speed_settings);
        preferenceScreen.addPreference(speedCat);

        // Speed Limit
        speedEnablePref = new CheckBoxPreference(this);
        speedEnablePref.setTitle(R.string.key_speed_enable);
        speedEnablePref.setKey("key_speed_enable");
        speedEnablePref.setChecked(speedEnabled);
        // Not persistent, like the GPS checkbox: the value flows only through speedEnabled and
        // updateSummaries.
        speedEnablePref.setPersistent(false);
        speedEnablePref.setOnPreferenceChangeListener(this);
        speedCat.addPreference(speedEnablePref);


        // A plain preference rather than an edit box. A click opens the speedometer dialog, whose
        // OK button sets speedLimit directly instead of going through onPreferenceChange.
        speedLimitPref = new Preference(this);
        speedLimitEditPref = new EditTextPreference(this);
        speedLimitPref.setTitle(R.string.key_speed_limit);
        speedLimitPref.setKey("key_speed_limit");
        // The bare number is shown only until onStart's updateSummaries replaces it with the unit
        // and default text.
        speedLimitPref.setSummary(String.valueOf(speedLimit));
        speedLimitPref.setPersistent(false);
        speedLimitPref.setOnPreferenceClickListener(this);
        speedCat.addPreference(speedLimitPref);

        speedLimitEditPref.setOnPreferenceChangeListener(null);

        setPreferenceScreen(preferenceScreen);

        //发送AppView
        AnalyticsHelper.setCurrentScreen2(this, "AdminSettingsActivity");


    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds no items of its own; the only item handled is the toolbar's home arrow.
        boolean result = super.onCreateOptionsMenu(menu);

        return result;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Home acts like back. Every item counts as handled because the method always returns
        // true.
        if (i == android.R.id.home) onBackPressed();
        return true;
    }

    /**
     * Update UI
     */
    public final void updateSummaries() {
        // Maps scanInterval to the same labels as intervalLabel. Each range starts at one seek-bar
        // step and ends just below the next. For example, 2000 s falls in 1800–3599 and shows "30
        // Min", while anything under 300 s, including 0 or a negative value, shows "15 Min".
        String locationUpdate = "15 Min";
        if (scanInterval >= 300 && scanInterval < 600) {
            locationUpdate = "5 Min";
        } else if (scanInterval >= 600 && scanInterval < 900) {
            locationUpdate = "10 Min";
        } else if (scanInterval >= 900 && scanInterval < 1800) {
            locationUpdate = "15 Min";
        } else if (scanInterval >= 1800 && scanInterval < 3600) {
            locationUpdate = "30 Min";
        } else if (scanInterval >= 3600 && scanInterval < 21600) {
            locationUpdate = "1 hour";
        } else if (scanInterval >= 21600 && scanInterval < 43200) {
            locationUpdate = "6 hour";
        } else if (scanInterval >= 43200 ) {
            locationUpdate = "half day";
        }else{
            locationUpdate = "15 Min";
        }
        locationPref.setSummary(locationUpdate);


        // Checked states are re-applied from the fields so the boxes match values reloaded in
        // onStart.
        gpsEnablePref.setChecked(gpsEnabled);
        // The 1800 shown as the default is also the minimum that onPreferenceChange accepts for
        // this interval.
        gpsIntervalPref.setSummary(String.valueOf(gpsInterval) + " sec" + " (" + getString(R.string.key_default) + " 1800 sec)");

        speedEnablePref.setChecked(speedEnabled);
        // Both summaries follow the unit read in loadSettings; the defaults shown, 25 mile/hour
        // and 40 km/hour, equal minSpeed for each unit.
        if( useMiles ) {
            speedLimitPref.setSummary(String.valueOf(speedLimit) + " mile/hour" + " (" + getString(R.string.key_default) + " 25 mile/hour)");
            speedLimitEditPref.setSummary(String.valueOf(speedLimit) + " mile/hour" + " (" + getString(R.string.key_default) + " 25 mile/hour)");
        }
        else{
            speedLimitPref.setSummary(String.valueOf(speedLimit) + " km/hour" + " (" + getString(R.string.key_default) + " 40 km/hour)");
            speedLimitEditPref.setSummary(String.valueOf(speedLimit) + " km/hour" + " (" + getString(R.string.key_default) + " 40 km/hour)");
        }


        // Copy the changed values into the stored settings
        boolean changed = false;
        // The speed limit and the speed alert are checked on their own: the speed dialog clamps the
        // limit even when it is cancelled, so the next edit can find a second difference. On start
        // the fields were just reloaded from the stored settings, so nothing is copied.
        if (memberSettingResponse.gps.interval != scanInterval) {
            // Takes the value from the seek-bar dialog, in seconds.
            memberSettingResponse.gps.interval = scanInterval;
            changed = true;
        } else if (memberSettingResponse.fileSizeLimit != fileSize) {
            memberSettingResponse.fileSizeLimit = fileSize;
            changed = true;
        }
        if (memberSettingResponse.speedLimit != speedLimit) {
            memberSettingResponse.speedLimit = speedLimit;
            changed = true;
        }
        if (memberSettingResponse.speedLimitEnabled != speedEnabled) {
            memberSettingResponse.speedLimitEnabled = speedEnabled;
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG,"isSpeedEnable : " + speedEnabled);
            }
            changed = true;
        } else if (memberSettingResponse.gps.enabled != gpsEnabled) {
            memberSettingResponse.gps.enabled = gpsEnabled;
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG,"isGpsEnable : " + gpsEnabled);
            }
            changed = true;
        } else if (memberSettingResponse.communicationOverDataAllowed != commOverData) {
            // The numeric flag allowCommunicationOverData mirrors the boolean as 1 or 0, and both
            // are updated together so they agree.
            if (commOverData) {
                memberSettingResponse.allowCommunicationOverData = 1;
            } else {
                memberSettingResponse.allowCommunicationOverData = 0;
            }
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG,"isCommOverData : " + commOverData);
            }
            memberSettingResponse.communicationOverDataAllowed = commOverData;
            changed = true;
        }
        // Stores the updated object under uuid and marks the activity so that onStop uploads it.
        if (changed) {
            settingsChanged = true;
            MemberSetting.putMemberSettingResponse(uuid, memberSettingResponse);
        }
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false makes the preference framework keep its old value; true lets it accept
        // newValue. A checkbox delivers a Boolean, so toString gives "true" or "false", while an
        // edit box delivers the typed string.
        final String value = newValue.toString();
        try {
            if (preference.getKey().equals("key_cell_data")) {
                commOverData = Boolean.parseBoolean(value);
            } else if (preference.getKey().equals("key_file_size")) {
                fileSize = Integer.parseInt(value);
            } else if (preference.getKey().equals("key_gps_enable")) {
                gpsEnabled = Boolean.parseBoolean(value);
            } else if (preference.getKey().equals("key_gps_interval")) {
                // Intervals below 1800 s are refused. For example, "1200" returns false and
                // gpsInterval stays unchanged, and "abc" throws NumberFormatException, which the
                // catch turns into false.
                if( Integer.parseInt(value)<1800 ) return false;
                gpsInterval = Integer.parseInt(value);
            } else if (preference.getKey().equals("key_speed_enable")) {
                speedEnabled = Boolean.parseBoolean(value);
            } else if (preference.getKey().equals("key_speed_limit")) {
                // The same rule against minSpeed. With km units, "30" is refused and "45" is
                // accepted.
                if( Integer.parseInt(value)<minSpeed ) return false;
                speedLimit = Integer.parseInt(value);
            }
            // Reached only after a value was accepted, so the new field is copied into the stored
            // settings straight away.
            updateSummaries();
        } catch (Exception ex) {
            // Any parse failure, such as an empty or non-numeric string, rejects the change.
            return false;
        }
        return true;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("key_location_update")) {

            // progress is the starting seek-bar position derived from scanInterval. The field
            // locationProgress carries the live position from the seek-bar listener to the OK
            // button.
            int progress;
            View view = LayoutInflater.from(this).inflate(R.layout.alertdialog_location, null);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            final android.app.AlertDialog dialog = builder.create();
            dialog.setView(view);
            dialog.setTitle(getString(R.string.key_location_update));

            // Back or a touch outside closes this dialog and leaves scanInterval unchanged.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.key_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int sumthin) {
                    dlg.dismiss();
                    // Maps seek-bar steps 0–6 to seconds, and an unexpected step keeps 900. For
                    // example, step 4 gives 3600 s, which updateSummaries labels "1 hour" and
                    // copies into gps.interval.
                    int locationInterval = 900;
                    switch (locationProgress) {
                        case 0:
                            locationInterval = 300;
                            break;
                        case 1:
                            locationInterval = 600;
                            break;
                        case 2:
                            locationInterval = 900;
                            break;
                        case 3:
                            locationInterval = 1800;
                            break;
                        case 4:
                            locationInterval = 3600;
                            break;
                        case 5:
                            locationInterval = 21600;
                            break;
                        case 6:
                            locationInterval = 43200;
                            break;
                    }
                    scanInterval = locationInterval;
                    updateSummaries();
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG,"scanInterval : " + scanInterval);
                    }
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.key_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int sumthin) {
                    dlg.dismiss();
                }
            });
            // The views are looked up only after show(), once the dialog's content, including the
            // inflated layout, is in place.
            dialog.show();

            final TextView progressText = (TextView) dialog.findViewById(R.id.locationText);
            SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.locationSeekBar);
            //default 15min
            if (scanInterval >= 300 && scanInterval < 600) {
                progress = 0;
            } else if (scanInterval >= 600 && scanInterval < 900) {
                progress = 1;
            } else if (scanInterval >= 900 && scanInterval < 1800) {
                progress = 2;
            } else if (scanInterval >= 1800 && scanInterval < 3600) {
                progress = 3;
            } else if (scanInterval >= 3600 && scanInterval < 21600) {
                progress = 4;
            } else if (scanInterval >= 21600 && scanInterval < 43200 ) {
                progress = 5;
            }else if (scanInterval >= 43200 ) {
                progress = 6;
            } else {
                progress = 2;
            }
            locationProgress = progress;
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG,"location update progress : " + locationProgress);
            }
            // Progress and label are set before the listener is attached, so that first call does
            // not reach it; locationProgress was already set above.
            seekBar.setProgress(progress);
            progressText.setText(intervalLabel(progress));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only the shared field and the label change while dragging; nothing is
                    // applied until OK.
                    locationProgress = progress;

                    progressText.setText(intervalLabel(progress));
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG,"seek progress : " + progress);
                    }
                }
            });
        }

        // 设置车速
        if (preference.getKey().equals("key_speed_limit")) {
            // The throwaway LinearLayout serves only as the parent for layout parameters; with
            // attachToRoot false, the view is not added to it.
            final View buttons = LayoutInflater.from(this).inflate(R.layout.activity_settings_donut, new LinearLayout(this), false);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            final android.app.AlertDialog dialog = builder.create();
            dialog.setView(buttons);
            dialog.setTitle(getString(R.string.preference_gd_speed_limit_title));
            // This dialog is not cancellable, so it closes only through OK or Cancel.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.key_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int sumthin) {
                    dlg.dismiss();
                    // A gauge speed below minSpeed is ignored and speedLimit keeps its value.
                    // Otherwise the double is truncated to an int, so 52.0 becomes 52, and
                    // updateSummaries then copies it into the stored settings.
                    if( speedGauge.getSpeed() >= minSpeed ) {
                        speedLimit = (int) speedGauge.getSpeed();
                    }
                    updateSummaries();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.key_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int sumthin) {
                    dlg.dismiss();
                }
            });
            dialog.show();

            // A new Handler on the main thread for each dialog; the long-press tasks post their
            // repeats to it.
            handler = new Handler();

            // These fields are shared with updateSpeedText and the repeat tasks, which act on the
            // gauge and buttons of the dialog opened last.
            speedGauge = (SpeedometerGauge) dialog.findViewById(R.id.speedometer);
            increaseButton = (Button) dialog.findViewById(R.id.increaseButton);
            decreaseButton = (Button) dialog.findViewById(R.id.decreaseButton);

            // The gauge scale depends on the unit: 0–100 for miles and 0–160 for km, both with
            // labels every 20 and 8 minor ticks between them.
            if( useMiles ) {
                if( speedLimit > 100 ) speedLimit=100;
                speedGauge.setMaxSpeed(100);
                speedGauge.setLabelConverter(new SpeedometerGauge.LabelConverter() {
                    @Override
                    public String toLabel(double v) {
                        // Tick labels are rounded to whole numbers.
                        return String.valueOf((int) Math.round(v));
                    }
                });
                speedGauge.setMajorTickStep(20);
                speedGauge.setMinorTicks(8);
                // Configure value range colors
                speedGauge.addColoredRange(0xFF00FF00, 0, 30);
                speedGauge.addColoredRange(0xFFFFFF00, 30, 50);
                speedGauge.addColoredRange(0xFFFF0000, 50, 100);

                // Starts the needle at the current limit and shows that limit as the unit text.
                speedGauge.setInitialSpeed(speedLimit);
                speedGauge.setUnitsText(speedLimit + " mile/h");
            }
            else{
                if( speedLimit > 160 ) speedLimit=160;
                speedGauge.setMaxSpeed(160);
                speedGauge.setLabelConverter(new SpeedometerGauge.LabelConverter() {
                    @Override
                    public String toLabel(double v) {
                        return String.valueOf((int) Math.round(v));
                    }
                });
                speedGauge.setMajorTickStep(20);
                speedGauge.setMinorTicks(8);
                // Configure value range colors
                speedGauge.addColoredRange(0xFF00FF00, 0, 50);
                speedGauge.addColoredRange(0xFFFFFF00, 50, 80);
                speedGauge.addColoredRange(0xFFFF0000, 80, 160);

                speedGauge.setInitialSpeed(speedLimit);
                speedGauge.setUnitsText(speedLimit + " km/h");
            }

            increaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click moves one step of 1 and never goes past getMaxSpeed.
                    if (speedGauge.getSpeed() < speedGauge.getMaxSpeed()) {
                        speedGauge.setSpeed(speedGauge.getSpeed() + 1);
                        updateSpeedText(AdminSettingsActivity.this, speedGauge);
                    }
                }
            });
            increaseButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press starts the repeating task only when there is room to climb.
                    // Returning true consumes the press, so the click listener does not also fire.
                    if (speedGauge.getSpeed() < speedGauge.getMaxSpeed()) {
                        increaseTask.run();
                    }
                    return true;
                }
            });

            decreaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lower bound is minSpeed, not 0. At or below it, a toast shows the hint
                    // text with the placeholder "xxxxxx" replaced by the bound, such as "40 km/h".
                    if (speedGauge.getSpeed() > minSpeed ) {
                        speedGauge.setSpeed(speedGauge.getSpeed() - 1);
                        updateSpeedText(AdminSettingsActivity.this, speedGauge);
                    }
                    else {
                        String notReleasedMesssage = getResources().getString(R.string.admin_set_speed_hint);
                        Toast.makeText(AdminSettingsActivity.this, notReleasedMesssage.replace("xxxxxx",""+minSpeed + ( useMiles ? " mile/h" : " km/h")), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            decreaseButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Repeating only starts above minSpeed. At the bound, the same hint toast as
                    // for a single click is shown.
                    if (speedGauge.getSpeed() > minSpeed ) {
                        decreaseTask.run();
                    }
                    else {
                        String notReleasedMesssage = getResources().getString(R.string.admin_set_speed_hint);
                        Toast.makeText(AdminSettingsActivity.this, notReleasedMesssage.replace("xxxxxx", "" + minSpeed + ( useMiles ? " mile/h" : " km/h")), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });

        }

        return true;
    }
    /**
     * Assigned each time the speed dialog opens and null before that, so the repeat tasks and
     * updateSpeedText need that dialog to have been shown.
     */
    public SpeedometerGauge speedGauge;
    public Button increaseButton;
    public Button decreaseButton;
    public Handler handler;
    /**
     * Rewrites the gauge's unit text with the speed truncated to an int, in the unit the activity
     * uses.
     */
    public static void updateSpeedText(AdminSettingsActivity activity, SpeedometerGauge gauge) {
        if( activity.useMiles )
            gauge.setUnitsText((int) gauge.getSpeed() + " mile/h");
        else
            gauge.setUnitsText((int) gauge.getSpeed() + " km/h");
    }

    /**
     * Steps the gauge up by 1. In finally, so it runs even if the step throws, it reposts itself
     * every 50 ms while the button is held and the speed is below the maximum, and otherwise
     * removes pending posts. For example, at 158 of 160, two runs reach 160 and the loop ends.
     */
    public final Runnable increaseTask = new Runnable() {
        @Override
        public void run() {
            try {
                speedGauge.setSpeed(speedGauge.getSpeed() + 1);
                AdminSettingsActivity.updateSpeedText(AdminSettingsActivity.this, speedGauge);
            } finally {
                if (increaseButton.isPressed() && speedGauge.getSpeed() < speedGauge.getMaxSpeed()) {
                    handler.postDelayed(increaseTask, 50);
                } else {
                    handler.removeCallbacks(increaseTask);
                }
            }
        }
    };
    /**
     * Mirrors increaseTask down to minSpeed. With minSpeed 40 and speed 42, it steps to 41, then
     * to 40, and stops.
     */
    public final Runnable decreaseTask = new Runnable() {
        @Override
        public void run() {
            try {
                speedGauge.setSpeed(speedGauge.getSpeed() - 1);
                AdminSettingsActivity.updateSpeedText(AdminSettingsActivity.this, speedGauge);
            } finally {
                if (decreaseButton.isPressed() && speedGauge.getSpeed() > minSpeed ) {
                    handler.postDelayed(decreaseTask, 50);
                } else {
                    handler.removeCallbacks(decreaseTask);
                }
            }
        }
    };

    @Override
    public final void onStart() {
        super.onStart();
        // The reload runs on every start, so the screen shows whatever MemberSetting holds for
        // uuid at that moment.
        loadSettings();
        updateSummaries();

    }

    @Override
    public final void onStop() {
        super.onStop();
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG,"need to update settings : " + settingsChanged);
        }
        // The upload is sent only when the activity stops, and only if a change was stored during
        // its life.
        if (this.settingsChanged) {
            // Upload changes
            new MemberSetting(1, uuid).sendSettingsRequestAsync(Config.getFamilyId());
        }
    }

    /**
     * Current seek-bar step, 0–6, of the interval dialog; written when the dialog opens and on
     * every drag.
     */
    public int locationProgress;

    /**
     * Label for a seek-bar step, matching the ranges in updateSummaries; steps outside 0–6 give
     * "15 Min".
     */
    public static String intervalLabel(int progress) {
        switch (progress) {
            case 0:
                return "5 Min";
            case 1:
                return "10 Min";
            case 2:
                return "15 Min";
            case 3:
                return "30 Min";
            case 4:
                return "1 hour";
            case 5:
                return "6 hour";
            case 6:
                return "half day";
            default:
                return "15 Min";
        }
    }

    // All method must call
    public final AppCompatDelegate getDelegate() {
        // Created lazily on first use, with no callback, so onCreate and every override below
        // share one delegate.
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
    public AppCompatDelegate mDelegate;
    @Override
    public final MenuInflater getMenuInflater() {
        // Menus are inflated through the delegate so they match the AppCompat toolbar.
        return getDelegate().getMenuInflater();
    }
    // All method must call
    @Override
    public final void setContentView(@LayoutRes int layoutResID) {
        // Content calls go to the delegate so that it places the layout inside its own decor.
        getDelegate().setContentView(layoutResID);
    }

    // All method must call
    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    // All method must call
    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    // All method must call
    @Override
    public final void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    // All method must call
    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Forwarded after super, as AppCompatDelegate expects for these lifecycle callbacks.
        getDelegate().onPostCreate(savedInstanceState);
    }

    // All method must call
    @Override
    public final void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    // All method must call
    @Override
    public final void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the toolbar title in step with setTitle, such as the member name set in onCreate.
        getDelegate().setTitle(title);
    }

    // All method must call
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the delegate update its action bar and resources for the new configuration.
        getDelegate().onConfigurationChanged(newConfig);
    }

}
