/*
 * Shows one saved geofence place as a circle on a map and lets the user edit or delete it.
 * onCreate finds the place by the "placeid" extra and keeps it in the static place field. The
 * place's coordinates and range override the extras, and PlaceMapReadyCallback later reads those
 * values from the activity's fields. In admin mode, edit opens GeofenceEditPlaceActivity and
 * delete runs GeofenceDeleteRequest directly. Otherwise the password dialog saves the password
 * under "adminpassword" in Config and starts sendAuthRequest, whose 200 result leads to the same
 * edit or delete path.
 */
package net.zaldavik.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import net.zaldavik.android.core.AddPlace;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.Connectivity;

public class GeofencePlaceOverviewActivityNew extends BaseAppCompatActivity {
    /**
     * Static, so one value is shared by every instance. onCreate clears it and then refills it,
     * and GeofenceDeleteRequest reads and replaces it.
     */
    public static Place place;
    /**
     * Set when the activity object is constructed, so FamilyContant.appContext must already be set
     * by then.
     */
    public final Resources resources = FamilyContant.appContext.getResources();
    /**
     * Latitude, longitude and radius keep these defaults only when no place is found; the extras
     * can overwrite the coordinates, and a found place overwrites all three.
     */
    public double latitude = 0.0d;
    public double longitude = 0.0d;
    public int radius = 152;
    /**
     * Stays empty when no extras arrive, and can become null if the extras lack "placeid"; every
     * check uses TextUtils.isEmpty, which treats both the same.
     */
    public String placeId = "";

    /**
     * Sends the place with request type 3 through AddPlace, then reloads the family's places. Only
     * if both calls return 200 does the task count as success.
     */
    public class GeofenceDeleteRequest extends AsyncTask<Integer, Void, Integer> {
        public AlertDialog progressDialog;

        @Override
        public final void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner covers the whole network
            // round trip.
            this.progressDialog = CustomProgressDialog.showProgressDialog(GeofencePlaceOverviewActivityNew.this, GeofencePlaceOverviewActivityNew.this.resources.getString(2131951884));
        }

        @Override
        public final Integer doInBackground(Integer... numArr) {
            Place place = GeofencePlaceOverviewActivityNew.place;
            Config.getFamilyId();
            AddPlace addPlace = new AddPlace(place, 3);
            // Any status other than 200 turns into 0, so onPostExecute takes the failure branch
            // without the places reload being tried.
            int result = addPlace.sendPlaceRequest(Config.getFamilyId());
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log("result : ", result, Log.DEBUG);
            }
            if (result != 200) {
                return 0;
            }
            // Both the shared place and placeId are replaced from the request's reply, with
            // placeId taken from the place's address field.
            GeofencePlaceOverviewActivityNew.place = addPlace.place;
            GeofencePlaceOverviewActivityNew.this.placeId = GeofencePlaceOverviewActivityNew.place.address;
            GetPlaces getPlaces = new GetPlaces();
            ArrayList arrayList = new ArrayList();
            arrayList.add(Config.getFamilyId());
            // The reload status becomes the task's result, so a delete that the server accepted
            // still reports failure if the reload does not return 200.
            return Integer.valueOf(GetPlaces.sendPlacesRequest(arrayList));
        }

        @Override
        public final void onPostExecute(Integer num) {
            // On success the screen is closed before the message dialog is shown; either way the
            // spinner is dismissed only while the activity still exists.
            if (num.intValue() == 200) {
                LogWriter.log(Log.INFO, "GeofenceEditPlace - onPostExecute --> ");
                GeofencePlaceOverviewActivityNew.this.onBackPressed();
                Helper.showMessageDialog(1, GeofencePlaceOverviewActivityNew.this, GeofencePlaceOverviewActivityNew.this.resources.getString(2131951964), GeofencePlaceOverviewActivityNew.this.resources.getString(2131952298));
            } else {
                Helper.showMessageDialog(2, GeofencePlaceOverviewActivityNew.this, GeofencePlaceOverviewActivityNew.this.resources.getString(2131951964), GeofencePlaceOverviewActivityNew.this.resources.getString(2131951915));
            }
            if (!Helper.isActivityGone(GeofencePlaceOverviewActivityNew.this) && this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            GeofencePlaceOverviewActivityNew.this.onResume();
        }
    }

    // Verifies the admin password, then runs the pending edit (2) or delete (3) request.
    public class sendAuthRequest extends AsyncTask<Void, Void, Integer> {
        public AlertDialog progressDialog;
        /**
         * Overwritten by the constructor; onPostExecute treats 3 as delete and any other value as
         * edit.
         */
        public int requestType = 2;

        public sendAuthRequest(int i) {
            this.requestType = i;
        }

        @Override
        public final void onPreExecute() {
            this.progressDialog = CustomProgressDialog.showProgressDialog(GeofencePlaceOverviewActivityNew.this, GeofencePlaceOverviewActivityNew.this.resources.getString(2131951884));
        }

        @Override
        public final Integer doInBackground(Void... voidArr) {
            // Runs after SubmitPasswordClickListener has saved the typed password in Config, and
            // only the returned status is used.
            int result = Shortcuts.authorize(2, false);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log("result : ", result, Log.DEBUG);
            }
            return Integer.valueOf(result);
        }

        @Override
        public final void onProgressUpdate(Void... voidArr) {
        }

        @Override
        public final void onPostExecute(Integer num) {
            // The spinner is dismissed before branching, so it never stays up whichever path
            // follows.
            if (!Helper.isActivityGone(GeofencePlaceOverviewActivityNew.this) && this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (num.intValue() == 200) {
                // Delete still needs a live connection when authorization succeeds; without one,
                // only the settings dialog appears.
                if (this.requestType == 3) {
                    if (Connectivity.isConnected(GeofencePlaceOverviewActivityNew.this)) {
                        new GeofenceDeleteRequest().execute(new Integer[0]);
                        return;
                    } else {
                        Helper.showSettingsDialog(GeofencePlaceOverviewActivityNew.this);
                        return;
                    }
                }
                // With no placeId, a successful edit authorization does nothing. Otherwise the
                // edit screen opens and this one finishes, so Back does not return here.
                if (!TextUtils.isEmpty(GeofencePlaceOverviewActivityNew.this.placeId)) {
                    Intent intent = new Intent(GeofencePlaceOverviewActivityNew.this, GeofenceEditPlaceActivity.class);
                    intent.putExtra("placeid", GeofencePlaceOverviewActivityNew.this.placeId);
                    GeofencePlaceOverviewActivityNew.this.startActivity(intent);
                    GeofencePlaceOverviewActivityNew.this.finish();
                    return;
                }
                return;
            }
            // Any non-200 authorization result only shows a long toast; the password dialog is
            // already gone.
            Toast.makeText(FamilyContant.appContext, 2131952016, 1).show();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        double longitude;
        double latitude;
        int radius;
        super.onCreate(bundle);
        setContentView(2131558539);
        // Status bar colour and light-icon control are applied only on API 23 and later.
        if (Build.VERSION.SDK_INT >= 23) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(2131100921));
        }
        MaterialToolbar materialToolbar = (MaterialToolbar) findViewById(2131363013);
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable();
        materialShapeDrawable.setTint(getResources().getColor(2131100921));
        materialToolbar.setNavigationIcon(ContextCompat.getDrawable(this, 2131231141));
        // Rounds the two bottom corners with a 40-pixel radius while keeping the top corners
        // square.
        materialShapeDrawable.setShapeAppearanceModel(materialShapeDrawable.getShapeAppearanceModel().toBuilder().setBottomRightCorner(0, 40.0f).setBottomLeftCorner(0, 40.0f).build());
        materialToolbar.setBackground(materialShapeDrawable);
        setSupportActionBar(materialToolbar);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
        // Cleared first so that a place left over from an earlier instance is never shown if this
        // lookup fails.
        place = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.placeId = extras.getString("placeid");
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log(new StringBuilder("onCreate placeId : "), this.placeId, Log.DEBUG);
            }
            // Missing coordinate extras read as 0.0.
            this.latitude = extras.getDouble("_latitude");
            this.longitude = extras.getDouble("_longitude");
        }
        // The lookup runs only with a non-empty id and uses the family id from Config.
        if (!TextUtils.isEmpty(this.placeId)) {
            place = GetPlaces.findPlace(this.placeId, Config.getFamilyId());
        }
        // Each field is parsed on its own with a fallback of 0. For example, latitude "12.5",
        // longitude "abc" and range "200" give 12.5, 0.0 and 200.
        if (place != null) {
            supportActionBar.setTitle(place.name);
            try {
                longitude = Double.parseDouble(place.longitude);
            } catch (Exception e) {
                LogWriter.logException(e);
                longitude = 0.0d;
            }
            this.longitude = longitude;
            try {
                latitude = Double.parseDouble(place.latitude);
            } catch (Exception e2) {
                LogWriter.logException(e2);
                latitude = 0.0d;
            }
            this.latitude = latitude;
            try {
                radius = Integer.parseInt(place.range);
            } catch (Exception e3) {
                LogWriter.logException(e3);
                radius = 0;
            }
            this.radius = radius;
        }
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(2131362270)).getMapAsync(new PlaceMapReadyCallback(this));
        AnalyticsHelper.setCurrentScreen2(this, "GeofencePlaceOverviewActivityNew");
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every item is reported as handled, since the method always returns true. Items that
        // match none of the checked ids do nothing.
        int itemId = menuItem.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId != 2131361866) {
                if (itemId == 2131361869) {
                    // In admin mode, edit skips the password and opens only when a place id is
                    // known.
                    if (ChildSettingPreference.isAdminMode()) {
                        if (!TextUtils.isEmpty(this.placeId)) {
                            startActivity(new Intent(this, GeofenceEditPlaceActivity.class).putExtra("placeid", this.placeId));
                            finish();
                        }
                    } else {
                        showPasswordDialog(2);
                    }
                }
            } else {
                // The dialog cannot be dismissed by tapping outside it, and its message changes
                // with admin mode. Confirming goes on to ConfirmDeleteClickListener.
                MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this);
                materialAlertDialogBuilder.setTitle(2131951874);
                materialAlertDialogBuilder.setCancelable(false).setMessage(ChildSettingPreference.isAdminMode() ? 2131951876 : 2131951875).setPositiveButton(2131952360, new ConfirmDeleteClickListener(this)).setNegativeButton(android.R.string.cancel, new CancelDeleteClickListener());
                materialAlertDialogBuilder.create().show();
            }
        } else {
            onBackPressed();
        }
        return true;
    }

    // Asks for the admin password; requestType 2 edits the place, 3 deletes it.
    public final void showPasswordDialog(final int i) {
        View viewInflate = LayoutInflater.from(this).inflate(2131558464, (ViewGroup) null);
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this);
        materialAlertDialogBuilder.setView(viewInflate);
        final EditText editText = (EditText) viewInflate.findViewById(2131362678);
        final MaterialButton materialButton = (MaterialButton) viewInflate.findViewById(2131362063);
        final MaterialButton materialButton2 = (MaterialButton) viewInflate.findViewById(2131362621);
        TextView textView = (TextView) viewInflate.findViewById(2131361993);
        final TextInputLayout textInputLayout = (TextInputLayout) viewInflate.findViewById(2131361995);
        // Shows the email stored in Config under "emailid" above the password field.
        textView.setText(Config.getString2("emailid"));
        editText.setSingleLine(true);
        editText.setHint(this.resources.getString(2131952063));
        // Masks the typed characters.
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        final AlertDialog alertDialogCreate = materialAlertDialogBuilder.create();
        // Not cancelable, so only the dialog's own submit and cancel buttons close it.
        alertDialogCreate.setCancelable(false);
        materialButton2.setOnClickListener(new SubmitPasswordClickListener(this, editText, i, alertDialogCreate, textInputLayout));
        materialButton.setOnClickListener(new CancelPasswordClickListener(alertDialogCreate));
        alertDialogCreate.show();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131689477, menu);
        // Forces the delete item visible whatever the menu resource sets.
        menu.findItem(2131361866).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    static class PlaceMapReadyCallback implements OnMapReadyCallback {

        public final GeofencePlaceOverviewActivityNew activity;

        public PlaceMapReadyCallback(GeofencePlaceOverviewActivityNew geofencePlaceOverviewActivityNew) {
            this.activity = geofencePlaceOverviewActivityNew;
        }

        @Override
        public final void onMapReady(GoogleMap googleMap) {
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            // Map type comes from the "key_map_type" preference and defaults to 1.
            googleMap.setMapType(ChildSettingPreference.getIntPref(this.activity, 1, "key_map_type"));
            LatLng latLng = new LatLng(this.activity.latitude, this.activity.longitude);
            try {
                // Clears the map first so only one circle is shown. The radius is in metres, so a
                // radius of 0 draws nothing visible.
                googleMap.clear();
                googleMap.addCircle(new CircleOptions().center(latLng).radius(this.activity.radius).strokeColor(this.activity.getResources().getColor(2131100881)).strokeWidth(3.0f).fillColor(1720695539));
            } catch (Exception e) {
                // Drawing the geofence circle is best effort.
            }
            // Runs even if drawing the circle failed, so the camera still centres on the place at
            // zoom 15.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f));
        }
    }

    static class CancelDeleteClickListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    }

    static class ConfirmDeleteClickListener implements DialogInterface.OnClickListener {

        public final GeofencePlaceOverviewActivityNew activity;

        public ConfirmDeleteClickListener(GeofencePlaceOverviewActivityNew geofencePlaceOverviewActivityNew) {
            this.activity = geofencePlaceOverviewActivityNew;
        }

        @Override
        public final void onClick(DialogInterface dialog, int id) {
            // Admin delete needs CallService.connectivityListener to be set; if it is null, the
            // tap does nothing. Non-admin users are sent to the password dialog with type 3.
            if (ChildSettingPreference.isAdminMode()) {
                if (CallService.connectivityListener != null) {
                    if (Connectivity.isConnected(this.activity)) {
                        this.activity.new GeofenceDeleteRequest().execute(new Integer[0]);
                        return;
                    } else {
                        Helper.showSettingsDialog(this.activity);
                        return;
                    }
                }
                return;
            }
            this.activity.showPasswordDialog(3);
        }
    }

    static class SubmitPasswordClickListener implements View.OnClickListener {

        public final GeofencePlaceOverviewActivityNew activity;
        public final AlertDialog alertDialog;
        public final EditText editText;
        public final TextInputLayout passwordLayout;
        public final int requestType;

        public SubmitPasswordClickListener(GeofencePlaceOverviewActivityNew geofencePlaceOverviewActivityNew, EditText editText, int i, AlertDialog alertDialog, TextInputLayout textInputLayout) {
            this.activity = geofencePlaceOverviewActivityNew;
            this.editText = editText;
            this.requestType = i;
            this.alertDialog = alertDialog;
            this.passwordLayout = textInputLayout;
        }

        @Override
        public final void onClick(View v) {
            ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
            String password = this.editText.getText().toString();
            // An empty password leaves the dialog open with an error on the field and a changed
            // border colour.
            if (!TextUtils.isEmpty(password)) {
                // Saved before the task starts, because sendAuthRequest runs afterwards.
                Config.setString("adminpassword", password);
                // If CallService.connectivityListener is null, the dialog still closes but no
                // request is sent.
                if (CallService.connectivityListener != null) {
                    if (Connectivity.isConnected(this.activity)) {
                        this.activity.new sendAuthRequest(this.requestType).execute(new Void[0]);
                    } else {
                        Helper.showSettingsDialog(this.activity);
                    }
                }
                this.alertDialog.dismiss();
                return;
            }
            this.passwordLayout.setError(this.activity.getResources().getString(2131951902));
            this.passwordLayout.setBoxStrokeColor(ContextCompat.getColor(this.activity, 2131100873));
        }
    }

    static class CancelPasswordClickListener implements View.OnClickListener {

        public final AlertDialog alertDialog;

        public CancelPasswordClickListener(AlertDialog alertDialog) {
            this.alertDialog = alertDialog;
        }

        @Override
        public final void onClick(View v) {
            this.alertDialog.dismiss();
        }
    }
}
