/*
 * Edits a geofence place's title and the family members it applies to, using a two-item preference
 * screen that returns the edited values to its caller. The launching intent supplies the name
 * under "place_name_setting" and member ids under "place_memberslist_setting". onCreate turns the
 * ids into display names for the multi-select list. onPreferenceChange checks a new title against
 * the family's existing places and turns the selected names back into ids. onBackPressed, also
 * reached through the toolbar's up arrow, sends both values back under the same keys with result
 * code 44. Lifecycle and content-view calls go to an AppCompatDelegate so this PreferenceActivity
 * can show an AppCompat toolbar.
 */
package net.zaldavik.android;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.MultiSelectListPreference;

public class PlaceSettings extends PreferenceActivity
    implements Preference.OnPreferenceChangeListener {

  /**
   * Entries of the member picker. Despite its name it holds the member names from
   * GetFamilyMembers.getMemberNames, used both as the shown labels and as the stored values.
   */
  public String[] memberIds = null;
  /**
   * Member ids of the place, as received in the intent and later rebuilt from the picker; this
   * list is what onBackPressed returns.
   */
  public ArrayList memberList = new ArrayList();
  public String placeName = "";
  /**
   * Names, not ids, of the members currently ticked in the picker; its toString() is shown as the
   * picker summary, e.g. "[A, B]".
   */
  public HashSet selectedDevices = null;
  public EditTextPreference titlePreference;
  public MultiSelectListPreference devicePreference;

  public AppCompatDelegate appCompatDelegate;

  /**
   * Created lazily on first use, so onCreate (which calls this before super.onCreate) and every
   * forwarding override share one delegate.
   */
  public final AppCompatDelegate getAppCompatDelegate() {
    if (appCompatDelegate == null) {
      appCompatDelegate = AppCompatDelegate.create(this, null);
    }
    return appCompatDelegate;
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    getAppCompatDelegate().addContentView(view, params);
  }

  @Override
  public MenuInflater getMenuInflater() {
    return getAppCompatDelegate().getMenuInflater();
  }

  @Override
  public void onBackPressed() {
    // Returns the current name and member id list under the extra keys the caller used, with
    // result code 44, whether or not anything was edited.
    final Intent i = new Intent();
    i.putExtra("place_name_setting", placeName);
    i.putStringArrayListExtra("place_memberslist_setting", memberList);
    setResult(44, i);
    finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    getAppCompatDelegate().onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme must be set and the delegate's view factory installed before super.onCreate
    // inflates any views; otherwise the AppCompat widgets would not get their styling.
    setTheme(BaseAppCompatActivity.themeResId);

    getAppCompatDelegate().installViewFactory();
    getAppCompatDelegate().onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);

    // Takes the platform's list layout out of the content root so the toolbar can be added first
    // and the list re-added after it.
    ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
    LinearLayout content = (LinearLayout) root.getChildAt(0);
    root.removeAllViews();

    Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
    findViewById(R.id.action_bar);

    getAppCompatDelegate().setSupportActionBar(toolbar);

    final TypedValue tv = new TypedValue();
    int height;
    // Toolbar and list are both direct children of the content root and overlap, so the list is
    // padded down by the theme's action bar size. The fallback toolbar.getHeight() is 0 here,
    // because the freshly inflated toolbar has not been laid out yet.
    if (getTheme().resolveAttribute(com.google.android.material.R.attr.actionBarSize, tv, true)) {
      height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
    } else {
      height = toolbar.getHeight();
    }

    content.setPadding(0, height, 0, 0);

    getAppCompatDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    root.addView(toolbar);
    root.addView(content);

    ArrayList familyMembers = GetFamilyMembers.getMemberNames(Config.getFamilyId());

    // Sizing the array to the list lets toArray fill it in place; with no members the picker has
    // no entries.
    memberIds = new String[familyMembers.size()];
    memberIds = (String[]) familyMembers.toArray(memberIds);

    ArrayList initValue = new ArrayList();

    // Starts empty, so the picker and its summary still work when the intent has no extras or no
    // member list.
    selectedDevices = new HashSet(initValue);

    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      placeName = extras.getString("place_name_setting");
      // getStringArrayList gives null when the key is missing. In that case memberList stays null
      // and onBackPressed returns it as null.
      memberList = extras.getStringArrayList("place_memberslist_setting");

      if (LogWriter.isLoggable(Log.INFO)) {
        LogWriter.log(Log.DEBUG, "placesettings :: place name : " + placeName
            + " , members : " + memberList);
      }

      if (LogWriter.isLoggable(Log.DEBUG))
        LogWriter.log(Log.DEBUG, "placeName: " + placeName);

      if (memberList != null) {
        if (LogWriter.isLoggable(Log.DEBUG))
          LogWriter.log(Log.DEBUG, "Members length: " + memberList.size());

        String[] memberNames = new String[memberList.size()];
        // Each stored id is looked up in the current family to get the name the picker shows; ids
        // [u1, u2] become those two members' names in the same order.
        for (int index = 0; index < memberList.size(); index++) {
          if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "Member : "
                + GetFamilyMembers.getMemberName((String) memberList.get(index), Config.getFamilyId()));
          memberNames[index] =
              GetFamilyMembers.getMemberName((String) memberList.get(index), Config.getFamilyId());
        }

        ArrayList devicesNames = new ArrayList(Arrays.asList(memberNames));
        if (LogWriter.isLoggable(Log.DEBUG))
          LogWriter.log(Log.DEBUG, "member names : " + devicesNames.toString());

        // Being a set, two ids that resolve to the same name leave one ticked entry.
        selectedDevices = new HashSet(devicesNames);

        if (LogWriter.isLoggable(Log.DEBUG))
          LogWriter.log(Log.DEBUG, "initValue : " + selectedDevices);

      }
    }

    // Create the root preference elements
    final PreferenceScreen root2 = this.getPreferenceManager().createPreferenceScreen(this);
    // Create the preference category
    PreferenceCategory prefCat1 = new PreferenceCategory(this);
    prefCat1.setTitle(R.string.geofence_settings);
    root2.addPreference(prefCat1);


    // Create the Title preference
    titlePreference = new EditTextPreference(this);
    titlePreference.setTitle(R.string.title);
    titlePreference.setDialogTitle(R.string.title);
    titlePreference.setKey("geofence_title");
    titlePreference.setDefaultValue(placeName);
    titlePreference.setOnPreferenceChangeListener(this);
    prefCat1.addPreference(titlePreference);
    final EditText titleview = titlePreference.getEditText();
    titleview.setSingleLine(true);

    // the device list
    devicePreference = new MultiSelectListPreference(this);
    devicePreference.setKey("geofence_device");
    devicePreference.setTitle(R.string.whose);
    devicePreference.setDialogTitle(R.string.whosing);
    devicePreference.setSummary("");

    // Entries and values share one array, so the values the picker reports to onPreferenceChange
    // are names, which is why they are mapped back to ids there.
    devicePreference.entryValues = devicePreference.entries = memberIds;

    // Replaces any selection the picker restored for key "geofence_device" with the one built from
    // the intent.
    devicePreference.selectedValues.clear();
    devicePreference.selectedValues.addAll(selectedDevices);
    devicePreference.onSetInitialValue(true, selectedDevices);

    devicePreference.setSummary(selectedDevices.toString());
    devicePreference.setOnPreferenceChangeListener(this);
    prefCat1.addPreference(devicePreference);
    setPreferenceScreen(root2);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the toolbar's up arrow is handled, and it finishes with the same result as the back
    // key; any other item is reported as handled without any action.
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }

    return true;
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    getAppCompatDelegate().onPostCreate(savedInstanceState);
  }

  @Override
  public void onPostResume() {
    super.onPostResume();
    getAppCompatDelegate().onPostResume();
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    String prfKey = preference.getKey();

    if (LogWriter.isLoggable(Log.DEBUG))
      LogWriter.log(Log.DEBUG, "Key : " + prfKey + ", value : " + newValue.toString());

    if (prfKey.equals("geofence_title")) {
      boolean flag = false;
      ArrayList places = GetPlaces.getPlaces(Config.getFamilyId());
      if (places != null) {
        for (int index = 0; index < places.size(); index++) {
          // The untrimmed new value is compared against each existing place name of this family,
          // ignoring case. For example, "home" when "Home" exists only shows the duplicate toast
          // and keeps placeName; otherwise the trimmed value becomes placeName.
          if (((Place) places.get(index)).name.equalsIgnoreCase(newValue.toString())) {
            {
              flag = true;
              break;
            }
          }
        }
      }

      if(flag == true){
        Toast.makeText(FamilyContant.appContext,FamilyContant.appContext.getString(R.string.duplicate_place), Toast.LENGTH_LONG).show();
      }
      else{
        placeName = newValue.toString().trim();
        if (LogWriter.isLoggable(Log.DEBUG))
          LogWriter.log(Log.DEBUG, "place update : " + placeName);

        GeofenceEditPlaceActivity.placeChanged = true;
      }
    }



    if (prfKey.equals("geofence_alert")) {
      GeofenceEditPlaceActivity.placeChanged = true;
    }

    if (prfKey.equals("geofence_device")) {

      // The picker hands over a HashSet of names, and each is resolved with findUuidByName to
      // rebuild memberList. The id order therefore follows the set's iteration, not the order of
      // ticking.
      selectedDevices = (HashSet) newValue;

      ArrayList selectedDevicesList = new ArrayList(selectedDevices);
      if (LogWriter.isLoggable(Log.DEBUG))
        LogWriter.log(Log.DEBUG, "Selected device : " + selectedDevicesList.toString());
      if (LogWriter.isLoggable(Log.DEBUG))
        LogWriter.log(Log.DEBUG, "selected length : " + selectedDevicesList.size());

      CharSequence[] devicesUuids = new CharSequence[selectedDevicesList.size()];
      for (int i = 0; i < selectedDevicesList.size(); ++i) {

        if (LogWriter.isLoggable(Log.DEBUG))
          LogWriter
              .log(Log.DEBUG, "Member Uuid : "
                  + GetFamilyMembers.findUuidByName(selectedDevicesList.get(i).toString(),
                      Config.getFamilyId()));
        devicesUuids[i] =
            GetFamilyMembers.findUuidByName(selectedDevicesList.get(i).toString(),
                Config.getFamilyId());
      }

      ArrayList devicesUuidList = new ArrayList(Arrays.asList(devicesUuids));

      memberList = devicesUuidList;
      if (LogWriter.isLoggable(Log.DEBUG))
        LogWriter.log(Log.DEBUG, "devicesUuidList : " + devicesUuidList.toString());

      GeofenceEditPlaceActivity.placeChanged = true;

    }
    // Refreshes the title and both summaries from the fields, so after a rejected duplicate the
    // title summary still shows the previous name.
    titlePreference.setText(placeName);
    titlePreference.setSummary(placeName);
    devicePreference.setSummary(selectedDevices.toString());
    return true;
  }



  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen pf, Preference preference) {
    super.onPreferenceTreeClick(pf, preference);

    if (preference instanceof PreferenceScreen) {
      PreferenceScreen screen = (PreferenceScreen) preference;
      final Dialog dialog = screen.getDialog();
      View listView = dialog.findViewById(android.R.id.list);

      ViewGroup root = (LinearLayout) listView.getParent();
      Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);

      root.addView(toolbar, 0);
      toolbar.setTitle(screen.getTitle());

      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!Helper.isActivityGone(PlaceSettings.this)) {
            if (dialog != null && dialog.isShowing())
              dialog.dismiss();
          }
        }
      });
    }
    return false;
  }

  @Override
  public void onStart() {
    super.onStart();
    titlePreference.setText(placeName);
    titlePreference.setSummary(placeName);
    devicePreference.setSummary(selectedDevices.toString());

  }

  @Override
  public void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    // Keeps the delegate's toolbar title in step with the activity title.
    getAppCompatDelegate().setTitle(title);
  }

  @Override
  public void setContentView(@LayoutRes int layoutResID) {
    getAppCompatDelegate().setContentView(layoutResID);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    getAppCompatDelegate().setContentView(view, params);
  }

  @Override
  public void setContentView(View view) {
    getAppCompatDelegate().setContentView(view);
  }
}
