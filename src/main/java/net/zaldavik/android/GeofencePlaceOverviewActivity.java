/*
 * Shows one saved place as a circle on a map and lets the user edit or delete it, with both
 * actions gated by admin mode or by an admin-password check. onCreate looks up the place from the
 * "placeid" extra and stores it in the static currentPlace, which it first resets. Its coordinates
 * and range then replace the "_latitude"/"_longitude" extras and the default radius before the map
 * callback draws them. Edit and delete go straight ahead in admin mode. Otherwise a password
 * dialog leads to sendAuthRequest, which on a 200 result opens the editor or starts
 * GeofenceDeleteRequest. That request deletes the place on the server and then reloads the
 * family's places.
 */
package net.zaldavik.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import net.zaldavik.android.core.AddPlace;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.Connectivity;

public class GeofencePlaceOverviewActivity extends BaseAppCompatActivity {
    /**
     * Static, so it is shared by every instance and read by the delete task and listeners.
     * onCreate resets it so that a place from an earlier screen is never reused.
     */
    public static Place currentPlace;
    public String placeId;
    public final Resources resources;
    /**
     * Used as the circle radius in meters when no place is found. A found place whose range will
     * not parse sets it to 0, and then the circle draws with no area.
     */
    public int radius = 152;
    public double latitude = 0.0d;
    public double longitude = 0.0d;

    public GeofencePlaceOverviewActivity() {
        // The Resources object is taken from the application context at construction time, because
        // the activity's own context is not yet ready then.
        this.resources = FamilyContant.appContext.getResources();
        this.placeId = "";
    }

    @Override // net.zaldavik.android.BaseAppCompatActivity, androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_geofence_overview_map);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        currentPlace = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getString returns null when the extra is missing, and TextUtils.isEmpty below treats
            // null as empty, so no lookup happens.
            this.placeId = extras.getString("placeid");
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log(new StringBuilder("onCreate placeId : "), this.placeId, Log.DEBUG);
            }
            this.latitude = extras.getDouble("_latitude");
            this.longitude = extras.getDouble("_longitude");
        }
        if (!TextUtils.isEmpty(this.placeId)) {
            // The result can be null, and then the map uses the extra coordinates and the default
            // radius.
            currentPlace = GetPlaces.findPlace(this.placeId, Config.getFamilyId());
        }
        if (currentPlace != null) {
            actionBar.setTitle(currentPlace.name);
            try {
                // Each coordinate and the range are parsed separately, so one bad field resets
                // only itself to 0 and the others keep their parsed values.
                this.longitude = Double.parseDouble(currentPlace.longitude);
            } catch (Exception e) {
                LogWriter.logException(e);
                this.longitude = 0.0d;
            }
            try {
                this.latitude = Double.parseDouble(currentPlace.latitude);
            } catch (Exception e2) {
                LogWriter.logException(e2);
                this.latitude = 0.0d;
            }
            try {
                this.radius = Integer.parseInt(currentPlace.range);
            } catch (Exception e3) {
                LogWriter.logException(e3);
                this.radius = 0;
            }
            currentPlace.getClass();
        }
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view)).getMapAsync(new PlaceMapReadyCallback(this));
        AnalyticsHelper.setCurrentScreen2(this, "GeofencePlaceOverviewActivity");
    }

    @Override // androidx.activity.ComponentActivity
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_geofence_map, menu);
        menu.findItem(R.id.menu_delete).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override // android.app.Activity
    public final boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Any id other than this one, delete or edit is ignored. The method returns true on every
        // path, which marks the selection as handled.
        if (id == 16908332) {
            onBackPressed();
        } else if (id != R.id.menu_delete) {
            if (id == R.id.menu_edit) {
                // Editing without admin mode goes through the password dialog with type 2, and
                // sendAuthRequest then opens the editor on success.
                if (CommonSettingsActivity.isAdminMode()) {
                    if (!TextUtils.isEmpty(this.placeId)) {
                        Intent i = new Intent(this, GeofenceEditPlaceActivity.class);
                        i.putExtra("placeid", this.placeId);
                        startActivity(i);
                        // The overview is closed so that returning from the editor does not come
                        // back to a screen showing stale place data.
                        finish();
                    }
                } else {
                    showPasswordDialog(2);
                }
            }
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(R.string.menu_delete);
            ad.setCancelable(false);
            // The message shown depends on the admin mode. The positive button continues in
            // ConfirmDeleteClickListener, which checks admin mode again.
            ad.setMessage(CommonSettingsActivity.isAdminMode() ? R.string.remove_place_parent_info : R.string.remove_place_info);
            ad.setPositiveButton(2131952360, new ConfirmDeleteClickListener(this));
            ad.setNegativeButton(android.R.string.cancel, new CancelDeleteClickListener());
            AlertDialog alert = ad.create();
            alert.show();
        }
        return true;
    }

    // Asks for the admin password; type 2 opens the place editor, type 3 deletes the place once authenticated.
    public final void showPasswordDialog(final int type) {
        View view = LayoutInflater.from(this).inflate(R.layout.alertlogin, null);
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(resources.getString(R.string.app_pass));
        alert.setMessage(getResources().getString(R.string.txt_settings_adminpass) + " : " + Config.getString2("emailid"));
        alert.setView(view);
        EditText passwordField = (EditText) view.findViewById(R.id.password_field);
        passwordField.setSingleLine(true);
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        alert.setCancelable(false);
        alert.setIcon(R.drawable.ic_admin);
        // The dialog only gathers the password. Storing it and starting the check are done in
        // SubmitPasswordClickListener, which carries the type through to sendAuthRequest.
        alert.setPositiveButton(resources.getString(R.string.button_login), new SubmitPasswordClickListener(this, passwordField, type));
        alert.setNegativeButton(resources.getString(R.string.button_cancel), new CancelPasswordClickListener());
        alert.create().show();
    }

    /**
     * Runs Shortcuts.authorize off the main thread with a blocking progress dialog. On a 200
     * result it carries out the action chosen by requestType: 3 deletes, and any other value opens
     * the editor.
     */
    public class sendAuthRequest extends AsyncTask<Void, Void, Integer> {
        public final ProgressDialog progressDialog;
        public int requestType;

        public sendAuthRequest(int i) {
            this.progressDialog = new ProgressDialog(GeofencePlaceOverviewActivity.this);
            // The type given to the constructor replaces this default of 2.
            this.requestType = 2;
            this.requestType = i;
        }

        @Override // android.os.AsyncTask
        public final void onPreExecute() {
            ProgressDialog progressDialog = this.progressDialog;
            final GeofencePlaceOverviewActivity g = GeofencePlaceOverviewActivity.this;
            progressDialog.setTitle(g.resources.getString(R.string.txt_please_wait));
            progressDialog.setMessage(g.resources.getString(R.string.txt_please_wait_msg));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override // android.os.AsyncTask
        public final Integer doInBackground(final Void... params) {
            // The argument passed is the constant 2, not requestType, so the action choice is made
            // only in onPostExecute.
            int result = Shortcuts.authorize(2, false);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log("result : ", result, Log.DEBUG);
            }
            return result;
        }

        @Override // android.os.AsyncTask
        public final void onPostExecute(final Integer result) {
            GeofencePlaceOverviewActivity activity = GeofencePlaceOverviewActivity.this;
            // The dialog is dismissed only while the activity is still alive, which avoids
            // touching a window that has been destroyed.
            if (!Helper.isActivityGone(activity)) {
                ProgressDialog progressDialog = this.progressDialog;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            // Only 200 counts as success. For example, a 401 shows the toast and neither edits nor
            // deletes.
            if (result.intValue() == 200) {
                if (this.requestType == 3) {
                    if (Connectivity.isConnected(activity)) {
                        // The delete needs a connection. Without one the settings dialog is shown
                        // and nothing is sent.
                        activity.new GeofenceDeleteRequest().execute(new Integer[0]);
                    } else {
                        Helper.showSettingsDialog(activity);
                    }
                } else if (!TextUtils.isEmpty(activity.placeId)) {
                    Intent intent = new Intent(activity, GeofenceEditPlaceActivity.class);
                    intent.putExtra("placeid", activity.placeId);
                    activity.startActivity(intent);
                    activity.finish();
                }
            } else {
                Toast.makeText(FamilyContant.appContext, 2131952016, Toast.LENGTH_LONG).show();
            }
        }

        @Override // android.os.AsyncTask
        public final void onProgressUpdate(final Void... values) {
        }
    }

    public class GeofenceDeleteRequest extends AsyncTask<Integer, Void, Integer> {
        public final ProgressDialog progressDialog;

        public GeofenceDeleteRequest() {
            this.progressDialog = new ProgressDialog(GeofencePlaceOverviewActivity.this);
        }

        @Override // android.os.AsyncTask
        public final void onPreExecute() {
            ProgressDialog progressDialog = this.progressDialog;
            progressDialog.setTitle(R.string.txt_please_wait);
            progressDialog.setMessage(FamilyContant.appContext.getResources().getString(R.string.txt_please_wait_msg));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override // android.os.AsyncTask
        public final Integer doInBackground(final Integer... params) {
            // The delete request is built from the static currentPlace. The 3 passed to AddPlace
            // is the same code as the delete type used by the password flow.
            Place place = GeofencePlaceOverviewActivity.currentPlace;
            Config.getFamilyId();
            AddPlace places2 = new AddPlace(place, 3);
            int result = places2.sendPlaceRequest(Config.getFamilyId());
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log("result : ", result, Log.DEBUG);
            }
            // Stays 0 unless the delete returns 200. The task's final result is then the status of
            // the places reload. For example, a delete with 200 followed by a reload with 500
            // returns 500 and shows the server-not-responding message.
            int placeRequestResult = 0;
            if (result == 200) {
                GeofencePlaceOverviewActivity.currentPlace = places2.place;
                // The place returned by the request replaces currentPlace, and placeId is set to
                // that place's address field.
                GeofencePlaceOverviewActivity.this.placeId = GeofencePlaceOverviewActivity.currentPlace.address;
                new GetPlaces();
                ArrayList proto = new ArrayList();
                proto.add(Config.getFamilyId());
                // The reload is done for the current family id only, so that the stored place list
                // no longer has the deleted place.
                placeRequestResult = GetPlaces.sendPlacesRequest(proto);
            }
            return placeRequestResult;
        }

        @Override // android.os.AsyncTask
        public final void onPostExecute(final Integer result) {
            GeofencePlaceOverviewActivity activity = GeofencePlaceOverviewActivity.this;
            if (result.intValue() == 200) {
                LogWriter.log(Log.INFO, "GeofenceEditPlace - onPostExecute --> ");
                // Leaving the screen comes before the success dialog. The dialog is still built
                // with this activity as its context.
                activity.onBackPressed();
                Helper.showMessageDialog(1, activity, activity.resources.getString(2131951964), activity.resources.getString(R.string.txt_place_success_message));
            } else {
                Helper.showMessageDialog(2, activity, activity.resources.getString(2131951964), activity.resources.getString(R.string.server_not_responding));
            }
            // The progress dialog is dismissed after the result dialog is shown, and only if the
            // activity is still alive.
            if (!Helper.isActivityGone(activity) && this.progressDialog != null && this.progressDialog.isShowing() && this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            Place place = GeofencePlaceOverviewActivity.currentPlace;
            // onResume is called directly, outside the normal lifecycle, after the screen has been
            // asked to go back.
            activity.onResume();
        }
    }

    static class PlaceMapReadyCallback implements OnMapReadyCallback {
        public final GeofencePlaceOverviewActivity activity;

        public PlaceMapReadyCallback(GeofencePlaceOverviewActivity geofencePlaceOverviewActivity) {
            this.activity = geofencePlaceOverviewActivity;
        }

        @Override // com.google.android.gms.maps.OnMapReadyCallback
        public final void onMapReady(final GoogleMap googleMap) {
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            GeofencePlaceOverviewActivity activity = this.activity;
            // Map type falls back to 1 when no preference has been stored.
            googleMap.setMapType(CommonSettingsActivity.getIntPref(activity, 1, "key_map_type"));
            LatLng location = new LatLng(activity.latitude, activity.longitude);
            try {
                googleMap.clear();
                // The radius is in meters, as CircleOptions expects. Clearing first removes any
                // circle from an earlier callback. A failure here is ignored, so the camera still
                // moves.
                googleMap.addCircle(new CircleOptions().center(location).radius(activity.radius).strokeColor(2131100881).strokeWidth(3.0f).fillColor(1720695539));
            } catch (Exception unused) {
            }
            // Zoom 15 centers the camera on the place, whether or not the circle was drawn.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0f));
        }
    }

    static class CancelDeleteClickListener implements DialogInterface.OnClickListener {
        @Override // android.content.DialogInterface.OnClickListener
        public final void onClick(final DialogInterface dialog, final int which) {
            dialog.cancel();
        }
    }

    static class ConfirmDeleteClickListener implements DialogInterface.OnClickListener {
        public final GeofencePlaceOverviewActivity activity;

        public ConfirmDeleteClickListener(GeofencePlaceOverviewActivity geofencePlaceOverviewActivity) {
            this.activity = geofencePlaceOverviewActivity;
        }

        @Override // android.content.DialogInterface.OnClickListener
        public final void onClick(final DialogInterface dialog, final int which) {
            // Admin mode deletes at once, but only while CallService.connectivityListener is set.
            // If it is null, the tap does nothing. Non-admin users get the password dialog with
            // type 3.
            if (CommonSettingsActivity.isAdminMode()) {
                if (CallService.connectivityListener != null) {
                    if (Connectivity.isConnected(activity)) {
                        activity.new GeofenceDeleteRequest().execute(new Integer[0]);
                    } else {
                        Helper.showSettingsDialog(activity);
                    }
                } else {
                    String str = FamilyContant.tag;
                }
            } else {
                Place place = GeofencePlaceOverviewActivity.currentPlace;
                activity.showPasswordDialog(3);
            }
        }
    }

    static class CancelPasswordClickListener implements DialogInterface.OnClickListener {
        @Override // android.content.DialogInterface.OnClickListener
        public final void onClick(final DialogInterface dialog, final int which) {
            dialog.cancel();
        }
    }

    static class SubmitPasswordClickListener implements DialogInterface.OnClickListener {
        public final GeofencePlaceOverviewActivity activity;
        public final EditText passwordField;
        public final int requestType;

        public SubmitPasswordClickListener(GeofencePlaceOverviewActivity geofencePlaceOverviewActivity, EditText editText, int i) {
            this.activity = geofencePlaceOverviewActivity;
            this.passwordField = editText;
            this.requestType = i;
        }

        @Override // android.content.DialogInterface.OnClickListener
        public final void onClick(final DialogInterface dialog, final int which) {
            ((InputMethodManager) activity.getSystemService("input_method")).hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            String pass = passwordField.getText().toString();
            // An empty password does nothing, and the dialog still closes.
            if (!TextUtils.isEmpty(pass)) {
                // The password is saved under "adminpassword" before the auth task starts, and the
                // task is started only when CallService.connectivityListener is set and the device
                // is connected.
                Config.setString("adminpassword", pass);
                if (CallService.connectivityListener != null) {
                    if (Connectivity.isConnected(activity)) {
                        activity.new sendAuthRequest(requestType).execute(new Void[0]);
                    } else {
                        Helper.showSettingsDialog(activity);
                    }
                } else {
                    String str = FamilyContant.tag;
                }
            }
        }
    }
}
