/*
 * Drives a home screen that shows family members' locations on a Google map, with a bottom sheet
 * of horizontal and vertical member lists, a family picker and a detail view for one chosen
 * member. Data comes from local stores (GetFamilyMembers, GetLocationWorker, DatabaseInterface,
 * Config) and is refreshed by AsyncTask subclasses that call the server and then rerun
 * refreshMemberMarkers and loadMembers. Marker, list and row clicks fill shared selection fields
 * and go through showAdThenNavigate, which may show an interstitial ad before opening an activity
 * or calling showMemberDetails; hideMemberDetails undoes that view. Map calls need onMapReady to
 * have stored googleMap and set isMapReady. Between onResume and onPause or onStop, sessionHandler
 * is installed as SmsBroadcastReceiver.handler.
 */
package net.zaldavik.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.textfield.TextInputLayout;
import com.torrydo.screenez.ScreenEz;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.zaldavik.android.AnalyticsHelper;
import net.zaldavik.android.CheckInActivity;
import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.CreateJoinFamilyActivityNew;
import net.zaldavik.android.EditProfileActivityNew;
import net.zaldavik.android.GeofenceGridActivityNew;
import net.zaldavik.android.LocationHistoryActivityNew;
import net.zaldavik.android.R;
import net.zaldavik.android.adapters.FamilyListAdapter;
import net.zaldavik.android.adapters.HomeHorizontalAdapter;
import net.zaldavik.android.adapters.HomeVerticalAdapter;
import net.zaldavik.android.adapters.LinearLayoutManagerWrapper;
import net.zaldavik.android.adapters.QuickNotesAdapter;
import net.zaldavik.android.billingV3.BillingManager;
import net.zaldavik.android.com.monitor.core.HTTPTransport;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.DeleteFamilyMember;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.core.GetQuickLocation;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.core.listener.NetworkConnectivityListener;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.msg.ui.AppRater;
import net.zaldavik.android.msg.ui.MessengerConversationActivityNew;
import net.zaldavik.android.protocol.FusedLocationManager;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.protocol.RegisterResponseNew;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.HelperNew;
import net.zaldavik.android.util.PermissionManager;
import net.zaldavik.android.workers.GetLocationWorker;
import net.zaldavik.android.workers.RegistrarWorker;

/**
 * Serves as the listener for map marker, info-window and map clicks, for its own views' clicks,
 * for the three member and family adapters and for the quick-note list. Every callback therefore
 * lands in one of the methods below and shares the selection fields. Most view fields are found in
 * onCreateView and stay null if that method returns early because no activity was captured in
 * onCreate.
 */
public class HomeFragment extends Fragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, View.OnClickListener, HomeHorizontalAdapter.ClickListener, HomeVerticalAdapter.VerticalClickListner, FamilyListAdapter.FamilyClickListener,
        QuickNotesAdapter.QuickNoteClickListener {
    /**
     * Zoom used when refreshMemberMarkers centres the camera on the device's own stored location.
     * showMemberDetails zooms closer, to 15, on the chosen member.
     */
    static final double ZOOM_LEVEL = 13.5;

    /**
     * Request codes passed to PermissionManager.requestLocationPermission.
     * onRequestPermissionsResult acts on 6, which reruns refreshCurrentLocation, and on 8, which
     * reruns refreshMapState. Results for 101 and 7 go to the superclass. Code 10 is handled there
     * but is not sent from this class.
     */
    private static final int ACCESS_COARSE_LOCATION_PERMISSIONS_REQUEST2 = 6;
    private static final int UPDATE_FAMILY_PERMISSIONS_REQUEST = 8;
    private static final int LOCATION_PERMISSIONS_REQUEST = 101;
    private static final int ACCESS_COARSE_LOCATION_PERMISSIONS_REQUEST3 = 7;

    /**
     * Becomes true once onMapReady has stored googleMap. Most map calls below test it first, but
     * the map-type options, showMemberDetails and hideMemberDetails call googleMap directly and
     * expect it to be set.
     */
    public boolean isMapReady = false;
    public LocationManager locationManager;
    public GoogleMap googleMap;
    /**
     * Singleton from DatabaseInterface.getInstance, set in onCreate. CityAsyncTask uses it for its
     * ADDRESS cache, while other reads here call DatabaseInterface statically.
     */
    public DatabaseInterface database = null;
    public FragmentActivity activity;
    public Menu optionsMenu;
    public BottomNavigationView bottomNavView;
    public BottomAppBar bottomAppBar;
    public FloatingActionButton floatingButton;
    public TextView addressText;
    public ImageView expandArrow;
    public ImageView refreshButton;
    public TextView detailAddressText;
    public ImageView detailAvatar;
    public TextView detailNameText;
    public TextView detailTimeText;
    public TextView batteryText;
    public ImageView detailIcon;
    public ImageView batteryIcon;
    public RecyclerView familyList;
    public RecyclerView memberHorizontalList;
    public HomeHorizontalAdapter memberHorizontalAdapter;
    public RecyclerView memberVerticalList;
    public HomeVerticalAdapter memberVerticalAdapter;
    public RecyclerView quickNotesList;
    public QuickNotesAdapter quickNotesAdapter;
    public LinearLayout quickNotesPanel;
    public TextView quickNoteOptionOne;
    public TextView quickNoteOptionTwo;
    public LinearLayout checkInPanel;
    public LinearLayout detailPanel;
    public ImageView familyDropdownArrow;
    public LinearLayout topPanel;
    public RelativeLayout detailLocationClickLayout;
    public BottomSheetBehavior sheetBehavior;
    public BottomSheetBehavior detailSheetBehavior;
    public MaterialToolbar toolbar;

    /**
     * Accuracy and battery text of the member last picked. onConfirm, onMemberClick, onMarkerClick
     * and onInfoWindowClick write them. showAdThenNavigate and the ad callbacks read them when
     * they call showMemberDetails, which also requires lastBattery to be integer text.
     */
    public String lastAccuracy = null;
    public String lastBattery = null;

    /**
     * Epoch milliseconds of the picked member's newest location, fed to formatLastSeen. When
     * neither the quick location nor the LOCATION table has a row, it keeps the value from the
     * previous pick.
     */
    public long lastLocationTime = 0L;
    public String lastSeenText = "";
    /**
     * Set to true by onRequestPermissionsResult when any result in a batch is granted. Nothing in
     * this class sets it back to false.
     */
    public boolean permissionGranted = false;
    /**
     * Set in onStop so that onResume closes a quick-notes panel left open across the stop. It is
     * not cleared afterward, so every later onResume runs the same check.
     */
    public boolean wasStopped = false;
    public View bottomSheetView;
    public CoordinatorLayout mapContainer;
    public CoordinatorLayout bottomContainer;
    /**
     * statusBarHeight plus topMarginOffset (30) is the top margin expandSheet gives the sheet.
     * This keeps the fully expanded sheet below the status bar with a further 30 pixels of gap.
     */
    public int statusBarHeight;
    public int topMarginOffset;
    /**
     * Camera saved by showMemberDetails before it zooms to one member. hideMemberDetails animates
     * back to it, so it must be set before the detail view is closed.
     */
    public CameraPosition savedCameraPosition;

    /**
     * Maps member uuid to its marker. refreshMemberMarkers rebuilds it from empty on each run.
     * findMemberUuidByMarker uses it for the reverse lookup, and the detail views use it to hide
     * or show markers. It is null until the first rebuild.
     */
    public HashMap<String, Marker> memberMarkers = null;
    /**
     * -1 means no state chosen. onCreateView replaces it with STATE_HALF_EXPANDED and nothing
     * updates it when the sheet moves, so every view creation starts half expanded.
     */
    public int pendingSheetState = -1;
    /**
     * Collapsed height in pixels, chosen in onCreateView from deviceHeight. Only collapseSheet
     * applies it.
     */
    public int peekHeight = 0;
    /**
     * Share of the parent height used for STATE_HALF_EXPANDED. It is set beside peekHeight and
     * applied by halfExpandSheet.
     */
    public float halfExpandRatio = 0;
    /**
     * Coordinates later passed as text to showMemberDetails. refreshCurrentLocation writes the
     * device's own position here, while onConfirm and onMemberClick write the tapped member's
     * position.
     */
    public double currentLatitude;
    public double currentLongitude;
    public TextView familyNameText;
    /**
     * Uuid that the detail view, history, message, edit, delete, quick-note and instant-location
     * actions all apply to. Each selection path sets it.
     */
    public String selectedMemberUuid;
    /**
     * Set together in showMemberDetails: owner view when the selection equals the device's own
     * uuid, other-member view otherwise. They decide which menu items onCreateOptionsMenu shows
     * and which path the delete dialog and sendDeleteMemberRequestDetail take.
     */
    public boolean isOtherMember = false;
    public boolean isOwnerView = false;

    /**
     * Created in onCreate and set to null in onDestroy. Between onResume and onPause or onStop it
     * is the handler that SmsBroadcastReceiver posts to.
     */
    public Handler sessionHandler;
    /**
     * Bottom margin of bottomContainer, set from ScreenEz.b() plus 30. showMemberDetails sets the
     * margin to 0 while the detail view is open, and hideMemberDetails puts this value back.
     */
    public int bottomContainerMargin;
    public MaterialButton instantLocationButton;

    public FusedLocationManager fusedLocationManager = null;

    public Bitmap avatarBitmap;

    /**
     * Static flag, true from onResume until onPause or onStop, so it can be read without a
     * reference to the fragment.
     */
    public static boolean isForeground;
    /**
     * Texts offered as quick notes. Built once in onCreate, handed to a new QuickNotesAdapter on
     * each onResume and set to null in onDestroy.
     */
    public List sectionTitles;
    /**
     * Set in onCreateView when setup looks incomplete. It is read only in onStart, where it skips
     * the location-settings prompts.
     */
    public boolean showProfileSetup = false;
    /**
     * Loaded ad waiting to be shown. onAdLoaded sets it, and it is cleared after it is dismissed
     * or fails to show or load, so each loaded ad is shown at most once.
     */
    public InterstitialAd interstitialAd;
    /**
     * Destination stored by showAdThenNavigate so the ad callbacks can continue after the ad
     * closes. Null means open the member detail view instead.
     */
    public Intent pendingIntent;
    /**
     * 10 × 60 × 1000 = 600,000 ms, the least time between two interstitials, measured from the
     * stored last_ad_time.
     */
    public final long adIntervalMillis = 10 * 60 * 1000;
    /**
     * Static flags this class only reads. skipSetupCheck skips the first-registration refresh, the
     * setup badge count and onStart's location prompts. locationDialogShown also skips onStart's
     * prompts.
     */
    public static boolean skipSetupCheck;
    public static boolean locationDialogShown;

    /**
     * Reverse lookup by a linear scan of the entries, comparing with Marker.equals. It returns the
     * first uuid whose marker matches, or null when none does. A null map throws
     * NullPointerException.
     */
    public static String findMemberUuidByMarker(HashMap<String, Marker> map, Marker marker) {
        for (Map.Entry<String, Marker> entry : map.entrySet()) {
            if (marker.equals(entry.getValue())) {
                return entry.getKey(); // return key (uuid)
            }
        }
        return null; // Marker not found
    }

    /**
     * Builds a short age text from the largest nonzero unit only: days, else hours, else minutes,
     * else the just-now string. Example: 3,900,000 ms ago gives 0 days and 1 hour, and the
     * leftover 300,000 ms (5 minutes) is dropped, so the result is "1 " plus the hour string. A
     * time in the future makes every part zero or negative, so it also ends in just now.
     */
    public static String formatLastSeen(long lastLocationTime) {
        long diffInMillis = System.currentTimeMillis() - lastLocationTime;
        int days = (int) (diffInMillis / 86400000);
        diffInMillis -= (long) (86400000 * days);
        int hours = (int) (diffInMillis / 3600000);
        diffInMillis =
                (int) (diffInMillis - (long) (3600000 * hours));
        int minutes =
                (int) diffInMillis / 60000;

        return days > 0
                ? days + " "
                + FamilyContant.appContext.getResources().getString(R.string.text_snippet_for_marker_day)
                : hours > 0 ? hours + " "
                + FamilyContant.appContext.getResources()
                .getString(R.string.text_snippet_for_marker_hour)
                : minutes > 0 ? minutes + " "
                        + FamilyContant.appContext.getResources()
                        .getString(R.string.text_snippet_for_marker_minute)
                        : FamilyContant.appContext.getResources().getString(R.string.just_now);
    }

    /**
     * Static builder for the delete-member dialog, bound to a host fragment. The confirm button
     * starts the host's sendDeleteMemberRequest for the given member and family and then closes
     * the dialog. Cancel only closes it. Because setCancelable(false) is used, back presses and
     * outside taps do not dismiss it.
     */
    public static void showInputDialog(HomeFragment hostFragment, String title, String message, String buttonText, String memberUuid, String familyId) {
        LayoutInflater inflater = LayoutInflater.from(hostFragment.activity);

        View dialogView = inflater.inflate(R.layout.dialog_add_place_new, null);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(hostFragment.activity);

        EditText inputField = dialogView.findViewById(R.id.inputPlace);
        ImageView primaryIcon = dialogView.findViewById(R.id.primaryIcon);
        Button cancelButton = dialogView.findViewById(R.id.buttonCancel);
        Button confirmButton = dialogView.findViewById(R.id.buttonOk);
        TextView messageTextView = dialogView.findViewById(R.id.textMessage);
        TextView titleTextView = dialogView.findViewById(R.id.primaryTitle);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.inputLayout);

        titleTextView.setText(title);
        messageTextView.setText(message);
        primaryIcon.setImageResource(R.drawable.ic_delete);
        confirmButton.setText(buttonText);

        // Show input only if the member is NOT admin and NOT you
        builder.setView(dialogView);
        // Config "uuidFP" is used throughout this class as the device user's own uuid when
        // compared with member uuids. A null memberUuid throws NullPointerException here.
        if (!memberUuid.equals(Config.getString2("uuidFP")) && !ChildSettingPreference.isAdminMode()) {
            inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            inputLayout.setVisibility(View.GONE);
        }

        AlertDialog inputDialog = builder.create();
        inputDialog.setCancelable(false);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hostFragment.new binds the inner AsyncTask to the host instance, so it uses the
                // host's activity and resources for its progress dialog and error text.
                hostFragment.new sendDeleteMemberRequest(memberUuid, familyId).execute();
                inputDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
            }
        });

        inputDialog.show();
    }

    /**
     * Fills currentLatitude and currentLongitude with the device's own position. It first tries
     * the network provider's last known fix and then, if that gives nothing, the newest stored
     * location for the own uuid from GetLocationWorker. When neither has a value, the fields keep
     * what they held before.
     */
    public final void refreshCurrentLocation() {
        Location location = null;
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (PermissionManager.hasLocationPermission(activity)) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    currentLatitude = location.getLatitude();
                    currentLongitude = location.getLongitude();
                    float accuracy = location.getAccuracy();
                    if (LogWriter.isLoggable(Log.DEBUG)) {

                        LogWriter.log(Log.DEBUG,
                                "NETWORK_PROVIDER currlat : "
                                        + currentLatitude
                                        + ", currlong : "
                                        + currentLongitude
                                        + ", accuracy : "
                                        + accuracy);
                    }
                }
            } else {
                // Without permission, a request goes out with code 6 and location stays null. This
                // run then falls through to the stored location, and the permission result reruns
                // the method.
                PermissionManager.requestLocationPermission(activity, ACCESS_COARSE_LOCATION_PERMISSIONS_REQUEST2);
            }
        }

        if (location == null) {
            // The stored values are text, so a non-numeric latitude, longitude or accuracy throws
            // NumberFormatException here.
            if (GetLocationWorker.getLatestLocation(Config.getString2("uuidFP")) != null) {
                net.zaldavik.android.protocol.Location location1 =
                        GetLocationWorker.getLatestLocation(Config.getString2("uuidFP"));
                currentLatitude = Double.valueOf(location1.latitude);
                currentLongitude = Double.valueOf(location1.longitude);
                float accuracy = Float.valueOf(location1.accuracy);
                if (LogWriter.isLoggable(Log.DEBUG)) {

                    LogWriter.log(Log.DEBUG,
                            "GetLocations currlat : "
                                    + currentLatitude
                                    + ", currlong : "
                                    + currentLongitude
                                    + ", accuracy : "
                                    + accuracy);
                }
            }
        }
    }

    /**
     * Captures the host activity and builds the handler and quick-note titles. Because these are
     * made only here, views created again after onDestroyView reuse them.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = DatabaseInterface.getInstance();
        // activity is captured only here; onDestroy sets it back to null.
        activity = getActivity();
        // The callback shows a log alert for messages that SmsBroadcastReceiver posts while this
        // fragment is resumed. It returns false, so the Handler's own handleMessage also runs.
        sessionHandler = new Handler(new Handler.Callback() {

            // Prefixes of messages already answered, kept for the handler's lifetime. A message
            // whose text before its last space is already in the list gets no dialog. The OK and
            // Cancel buttons each add an entry.
            final List<String> patterns = new ArrayList<String>();

            @Override
            public boolean handleMessage(Message msg) {

                // The alert is shown when ERROR level is loggable; or when DEBUG is loggable and
                // the text does not start with "Ignore"; or when VERBOSE is loggable and the text
                // starts with "ERROR:". msg.obj must be non-null, and its text needs a space for
                // the prefix lookup.
                if (((LogWriter.isLoggable(Log.ERROR))) || ((LogWriter.isLoggable(Log.DEBUG)) && (!(msg.obj.toString()).startsWith("Ignore"))) || ((LogWriter.isLoggable(Log.VERBOSE)) && ((msg.obj.toString()).startsWith("ERROR:")))) {

                    if (!(patterns.contains(msg.obj.toString().substring(0, msg.obj.toString().lastIndexOf(" "))))) {

                        MaterialAlertDialogBuilder builderAlert =
                                new MaterialAlertDialogBuilder(activity);
                        // The dialog body is the log label followed by the message text from index
                        // 32 onward. The text must therefore be at least 32 characters long, or
                        // substring throws StringIndexOutOfBoundsException.
                        builderAlert
                                .setCancelable(true)
                                .setPositiveButton(
                                        activity.getResources().getString(R.string.btn_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface diag, int value) {
                                                patterns.add("");
                                            }
                                        })
                                .setNegativeButton(
                                        activity.getResources().getString(R.string.btn_cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface diag, int value) {
                                                patterns.add("");
                                                diag.cancel();
                                            }
                                        })
                                .setTitle(R.string.alert)
                                .setMessage(
                                        activity.getResources().getString(R.string.log)
                                                + (msg.obj.toString()).substring(32))
                                .show();
                    }
                }

                return false;
            }
        });

        // Seven fixed string resources. Arrays.asList returns a fixed-size list, so adapters
        // cannot add or remove titles.
        sectionTitles =
                Arrays.asList(
                        getResources().getString(R.string.top_bar_location),
                        getResources().getString(R.string.nature_of_accident),
                        getResources().getString(R.string.arriving_home),
                        getResources().getString(R.string.anxious),
                        getResources().getString(R.string.perfect_day),
                        getResources().getString(R.string.suspecting),
                        getResources().getString(R.string.leaving_on_office));
    }

    /**
     * Runs again after showMemberDetails calls setHasOptionsMenu and invalidateOptionsMenu. As a
     * result, edit shows only for the own member and message only for other members. Delete keeps
     * the visibility given in the menu resource.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_delete);
        menu.findItem(R.id.action_edit).setVisible(isOwnerView);
        menu.findItem(R.id.action_message).setVisible(isOtherMember);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the home layout. It adjusts the status bar, asks for location permission, starts the
     * async map load, finds the views, may start a first register refresh, schedules periodic
     * registration, sizes and opens the bottom sheet, wires listeners and loads an ad. It runs
     * again for each new view, while activity still comes from onCreate.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_new, container, false);

        // activity is null when onCreate found no host activity. The bare
        // view is then returned without map, sheet setup or listeners.
        if (this.activity == null) {
            return rootView;
        }
        // On API 23 and above the status bar stops being translucent, the layout draws behind it,
        // and it gets dark icons on the grp_admin colour. hideMemberDetails repeats these steps to
        // restore the look after the detail view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(params);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
            controller.setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(R.color.grp_admin));
        }

        // Requested when either foreground or background location permission is missing. The
        // result comes back with code 101, which onRequestPermissionsResult passes to the
        // superclass.
        if (!PermissionManager.hasLocationPermission(this.activity) || !PermissionManager.hasBackgroundLocationPermission(this.activity)) {
            PermissionManager.requestLocationPermission(this.activity, LOCATION_PERMISSIONS_REQUEST);
        }

        SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMap));
        // The map arrives later on the main thread, and isMapReady stays false until then. The
        // click listeners and saved map type are applied only by refreshMapState calls that run
        // after that point.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                try {
                    googleMap = map;
                    isMapReady = true;
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    googleMap.setTrafficEnabled(false);
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                } catch (Exception e) {
                    LogWriter.logException(e);
                }

                // Once the tiles have loaded, refreshMapState attaches this fragment's marker,
                // info-window and map click listeners, applies the stored map type, and rebuilds
                // markers and lists.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        refreshMapState();
                    }
                });
            }
        });

        // A one-time check: the flag is cleared right after the billing client starts, so later
        // views skip billing until the flag is set true again.
        if (Config.getBooleanSafe("needtocheckpaymentdetailsFP")) {
            // Query subscription items
            BillingManager billingEntryClient = new BillingManager(activity);
            billingEntryClient.initBillingClient();

            Config.setBoolean("needtocheckpaymentdetailsFP", false);
        }

        // These views live in the activity layout rather than in rootView. showMemberDetails and
        // hideMemberDetails look them up again and toggle their visibility.
        bottomAppBar = requireActivity().findViewById(R.id.bottombar);
        floatingButton = requireActivity().findViewById(R.id.fab);

        expandArrow = (ImageView) rootView.findViewById(2131362335);
        refreshButton = (ImageView) rootView.findViewById(R.id.arrow_refresh);
        TextView collapseButton = (TextView) rootView.findViewById(R.id.Optional);

        familyDropdownArrow = (ImageView) rootView.findViewById(R.id.R);
        final LinearLayout locationButton = rootView.findViewById(R.id.linearLayout1);
        quickNotesPanel = (LinearLayout) rootView.findViewById(R.id.sectionThreeLayout);
        quickNoteOptionOne = (TextView) rootView.findViewById(R.id.option2txt);
        quickNoteOptionTwo = (TextView) rootView.findViewById(R.id.option5txt);
        familyNameText = (TextView) rootView.findViewById(R.id.title);
        LinearLayout infoLayout = (LinearLayout) rootView.findViewById(2131361924);

        detailLocationClickLayout = rootView.findViewById(R.id.layout_member_detail_location_image);
        detailNameText = rootView.findViewById(R.id.detailNametextView);

        detailTimeText = rootView.findViewById(R.id.detailtime);
        batteryText = rootView.findViewById(R.id.batteryvaluetextView);
        detailAddressText = rootView.findViewById(R.id.addressmemberDetails);

        detailAvatar = rootView.findViewById(R.id.detailpersonImageView);
        detailIcon = rootView.findViewById(R.id.detailIconImageView);
        batteryIcon = rootView.findViewById(R.id.batterystatusImageView);

        addressText = rootView.findViewById(R.id.address_txt);
        checkInPanel = rootView.findViewById(R.id.checkinbutton);
        detailPanel = rootView.findViewById(R.id.memberdetailpanelfp);
        topPanel = rootView.findViewById(R.id.layout_info_panelfp);
        final ImageButton mapTypeButton = (ImageButton) rootView.findViewById(R.id.maptype);
        final ImageButton mapTypefab = (ImageButton) rootView.findViewById(R.id.maptypefab);
        final ImageButton locationHistoryButton = (ImageButton) rootView.findViewById(R.id.location_history);
        final ImageButton geofenceButton = (ImageButton) rootView.findViewById(R.id.geofence);
        final ImageButton notificationButton = (ImageButton) rootView.findViewById(R.id.notification);
        mapContainer = (CoordinatorLayout) rootView.findViewById(R.id.member_detailfp);
        instantLocationButton = (MaterialButton) rootView.findViewById(R.id.instant_location_button);
        instantLocationButton.setOnClickListener(this);

        toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        familyList = (RecyclerView) rootView.findViewById(R.id.list);
        memberHorizontalList = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        memberVerticalList = (RecyclerView) rootView.findViewById(R.id.nested_scroll_view);
        quickNotesList = (RecyclerView) rootView.findViewById(R.id.listthree);
        bottomSheetView = rootView.findViewById(R.id.bottom_sheet);
        View memberDetailSheet = rootView.findViewById(2131362489);

        // First-run refresh: a stored lastRegisterIdFP of "0" while online starts RefreshMembers
        // without the spinning icon. This has to follow the refreshButton lookup, because
        // RefreshMembers' constructor reads that button's background.
        if (!skipSetupCheck) {
            String lastRegisterIdValue = Config.getPrefString("lastRegisterIdFP");
            if (lastRegisterIdValue.equals("0") && Connectivity.isConnected(activity)) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(
                            Log.DEBUG, "LAST_REGISTER_ID_FP is 0 ... so, send register request for whole response");
                }
                new RefreshMembers(false).execute();
            }
        }

        // Schedules periodic registration when the last sync is older than the minimum interval,
        // which is multiplied by 1000 to compare in milliseconds. Example: a sync 10 minutes ago
        // and an interval of 900 give now − 600,000 + 900,000 ms, which is still ahead of now, so
        // nothing is scheduled.
        if (Config.getLongSafe("last_sync_time") + (DatabaseInterface.getMinimumInterval("syncinterval") * 1000) < System.currentTimeMillis()) {
            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.DEBUG, "Register worker executed from Home fragment");
            RegistrarWorker.schedulePeriodicWork();
        }
        AppRater.showRateDialogIfNeeded(this.activity);

        locationManager = (LocationManager) FamilyContant.appContext.getSystemService(Context.LOCATION_SERVICE);
        ArrayList list = GetFamilyMembers.getMemberList(Config.getFamilyId());

        ArrayList placeList = GetPlaces.getPlaces(Config.getFamilyId());

        // A member list of one or fewer entries always asks for profile setup. Otherwise an empty
        // place list asks at most once per 24 hours (86,400,000 ms) and stamps
        // profilesetupdialogopentimefp when it does. A null member list goes straight to the place
        // check.
        if (list != null && list.size() <= 1) {
            showProfileSetup = true;
        } else if (placeList != null && placeList.size() <= 0) {
            long dialogOpenTime = Config.getLong("profilesetupdialogopentimefp");
            long showAfterTime = 1000 * 60 * 60 * 24;
            if (System.currentTimeMillis() - dialogOpenTime > showAfterTime) {
                Config.setLong("profilesetupdialogopentimefp", System.currentTimeMillis());
                showProfileSetup = true;
            }
        }

        // Returning false leaves the touch to the list itself, while the parent is again allowed
        // to intercept, so the bottom sheet can still take a drag that starts on the list.
        memberVerticalList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Allow parent view to intercept touch events
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        sheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        detailSheetBehavior = BottomSheetBehavior.from(memberDetailSheet);
        // Looks up the platform status_bar_height dimension by name. If it is not found, the
        // identifier is 0 and getDimensionPixelSize throws Resources.NotFoundException.
        int resourceId =
                getResources()
                        .getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        topMarginOffset = 30;
        int deviceHeight = ScreenEz.a();

        bottomContainer = rootView.findViewById(R.id.bottom_container);

        bottomContainerMargin = ScreenEz.b() + 30;

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, bottomContainerMargin);
        bottomContainer.setLayoutParams(layoutParams);
        float expandRatio = 0;
        // Peek height and half-expanded ratio follow deviceHeight, with 2220 as the reference.
        // Exactly 2220 gives a peek of 222 and a ratio of 0.35. Above it, the overshoot as a share
        // of deviceHeight is rounded to two places, raised to at least 0.10, and scales 2220 minus
        // the overshoot. Example: 2400 gives 180/2400 = 0.075, rounded to 0.08, raised to 0.10, so
        // the peek is 2040 × 0.10 = 204 with ratio 0.28. Below 2220, 1920 gives 211 with 0.36.
        // Zero or less leaves both at 0.
        if (deviceHeight == 2220) {
            peekHeight = (int) (deviceHeight * 0.1);
            expandRatio = (float) 0.35;
        } else if (deviceHeight > 2220) {
            int diffFromBase = deviceHeight - 2220;
            float ratio = (float) (Math.round(((float) diffFromBase / deviceHeight) * 100.0) / 100.0);
            if (ratio < 0.10) {
                ratio = (float) 0.10;
            }
            peekHeight = (int) ((2220 - diffFromBase) * ratio);
            expandRatio = (float) 0.28;
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "getDeviceScreenHeight : heightDiffPercentage>>  " + ratio);
            }
        } else if (deviceHeight > 0) {
            peekHeight = (int) (deviceHeight * 0.11);
            expandRatio = (float) 0.36;
        }

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(
                    Log.DEBUG,
                    "getDeviceScreenHeight : "
                            + deviceHeight
                            + " ,baseRatio : "
                            + expandRatio
                            + " ,setPeekHeightOnResolution : "
                            + peekHeight);
        }

        halfExpandRatio = expandRatio;
        // MATCH_PARENT is -1, the same value as BottomSheetBehavior.PEEK_HEIGHT_AUTO, so the
        // behaviour works out the peek itself until one of the sheet helpers below sets a fixed
        // value.
        sheetBehavior.setPeekHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        sheetBehavior.setSkipCollapsed(false);

        sheetBehavior.setFitToContents(true);
        sheetBehavior.setExpandedOffset(100);

        // Restore state if needed
        if (pendingSheetState == -1) {
            pendingSheetState = BottomSheetBehavior.STATE_HALF_EXPANDED;
            expandArrow.setRotation(180);
        }

        familyDropdownArrow.setRotation(360);

        // Exactly one helper runs. With the default set just above, it is halfExpandSheet, which
        // also fixes the peek at 0 and applies halfExpandRatio.
        if (pendingSheetState == BottomSheetBehavior.STATE_COLLAPSED) {
            collapseSheet();
        } else if (pendingSheetState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
            halfExpandSheet();
        } else if (pendingSheetState == BottomSheetBehavior.STATE_EXPANDED) {
            expandSheet();
        }

        // Keeps the arrows in step with drags. The expand arrow points to 180° when expanded or
        // half-expanded and back to 360° when collapsed. Collapsing or half-expanding also hides
        // the quick-notes panel. Rotations are absolute, so repeated callbacks do not add up.
        sheetBehavior.addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        switch (newState) {
                            case BottomSheetBehavior.STATE_EXPANDED: {
                                expandArrow.setRotation(180);
                                familyDropdownArrow.setRotation(240);
                                break;
                            }
                            case BottomSheetBehavior.STATE_COLLAPSED: {
                                expandArrow.setRotation(360);
                                if (quickNotesPanel.getVisibility() == View.VISIBLE) {
                                    quickNotesPanel.setVisibility(View.GONE);
                                }
                                break;
                            }
                            case BottomSheetBehavior.STATE_HALF_EXPANDED: {
                                if (quickNotesPanel.getVisibility() == View.VISIBLE) {
                                    quickNotesPanel.setVisibility(View.GONE);
                                }
                                expandArrow.setRotation(180);
                                familyDropdownArrow.setRotation(240);
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    }
                });

        // While the vertical list still has content below, any scroll expands the sheet. Once the
        // list is at its bottom, scrolling up (dy < 0) drops back to half expanded. The helpers
        // run on every qualifying scroll event, not only when the state changes.
        memberVerticalList.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        if (memberVerticalList.canScrollVertically(1)) {
                            expandSheet();
                        } else if (!recyclerView.canScrollVertically(1)
                                && dy < 0) {
                            halfExpandSheet();
                        }
                    }
                });

        // Every one of these views is routed to the id switch in onClick.
        mapTypefab.setOnClickListener(this);
        locationHistoryButton.setOnClickListener(this);
        mapTypeButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        collapseButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        checkInPanel.setOnClickListener(this);
        geofenceButton.setOnClickListener(this);
        notificationButton.setOnClickListener(this);

        // An interstitial is loaded only here. showAdThenNavigate shows it and the callbacks clear
        // it, so the next ad needs a new view creation.
        if (Helper.areAdsEnabled()) {
            loadInterstitialAd(this.activity);
        }
        AnalyticsHelper.logEvent2(this.activity, "Home_Page", null);
        AnalyticsHelper.setCurrentScreen2(this.activity, "HomeFragment");

        return rootView;
    }

    /**
     * Reattaches to shared receivers and refreshes data each time the screen returns. It installs
     * sessionHandler, closes a quick-notes panel left open across a stop, saves the family email,
     * starts a throttled location refresh, picks up the bottom navigation menu for badges, and
     * rebuilds the quick-note adapter and the map state.
     */
    @Override
    public final void onResume() {
        super.onResume();
        SmsBroadcastReceiver.handler = sessionHandler;
        bottomNavView = requireActivity().findViewById(R.id.bottomNavigationView);

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, " handler check onResume :: " + sessionHandler);
        }

        if (wasStopped && quickNotesPanel.getVisibility() == View.VISIBLE) {
            quickNotesPanel.setVisibility(View.GONE);
            familyDropdownArrow.setRotation(360);
        }
        isForeground = true;

        String familyId = Config.getString2("familyid");
        DatabaseInterface.saveFamilyEmail(familyId);

        new RefreshLocations().execute();

        // optionsMenu here is the bottom navigation menu, not the toolbar menu. setBadgeCount
        // needs it and does nothing while it is null.
        if (bottomNavView != null) {
            optionsMenu = bottomNavView.getMenu();
        }

        updateFamilyName();
        // A new adapter is made on each resume because onDestroyView sets the list's adapter to
        // null.
        quickNotesAdapter = new QuickNotesAdapter(sectionTitles, this);
        quickNotesList.setAdapter(quickNotesAdapter);
        refreshMapState();
    }

    /**
     * Row-click callback from a member adapter. It copies the row's values into the shared fields
     * and continues to the detail view. name is not used, and lat and lng must parse as doubles.
     * The parse and the later String.valueOf normalise the text: "12.50" becomes "12.5" and "0"
     * becomes "0.0", and showMemberDetails treats "0.0" for both as an unknown location.
     */
    @Override
    public final void onConfirm(
            String name,
            String accuracy,
            String battery,
            String time,
            String lat,
            String lng,
            Bitmap userImage,
            String uuid) {
        lastAccuracy = accuracy;
        lastBattery = battery;
        lastSeenText = time;
        currentLatitude = Double.parseDouble(lat);
        currentLongitude = Double.parseDouble(lng);
        avatarBitmap = userImage;
        selectedMemberUuid = uuid;
        showAdThenNavigate(null);
    }

    /**
     * Family picker callback. Positions below maxfamilyfp switch the current family by storing
     * familyEmail as familyid and redrawing. Positions at or past the limit parse familyEmail as
     * an int and show the upgrade dialog. Example: with maxfamilyfp "2", position 2 shows the
     * upgrade dialog. The quick-notes panel closes either way.
     */
    @Override
    public final void onItemClick(int position, String familyEmail) {
        if (position < Integer.parseInt(Config.getString2("maxfamilyfp"))) {
            Config.setString("familyid", familyEmail);
            updateFamilyName();
            refreshMapState();
        } else {
            int finalFamilyId = Integer.parseInt(familyEmail);
            Helper.showUpgradeToPremiumDialog(activity,
                    getResources().getString(R.string.info_dialog_more_family),
                    R.drawable.ic_group,
                    2,
                    Config.getString2("uuidFP"),
                    finalFamilyId);
        }

        quickNotesPanel.setVisibility(View.GONE);
        familyDropdownArrow.setRotation(360);
    }

    /**
     * Same steps as onConfirm for the other member list: it copies the row into the shared fields
     * and continues through showAdThenNavigate with no intent, which ends in showMemberDetails
     * unless an ad is shown first.
     */
    @Override
    public final void onMemberClick(String name, String accuracy, String battery, String time, String lat, String lng, Bitmap avatarBitmap, String selectedMemberUuid) {
        lastAccuracy = accuracy;
        lastBattery = battery;
        lastSeenText = time;
        currentLatitude = Double.parseDouble(lat);
        currentLongitude = Double.parseDouble(lng);
        this.avatarBitmap = avatarBitmap;
        this.selectedMemberUuid = selectedMemberUuid;
        showAdThenNavigate(null);
    }

    /**
     * Sends the tapped quick-note text to the selected member. An SMSData stamped with the current
     * time is saved through SmsBroadcastReceiver.addMessageInDatabase, whose return value becomes
     * its messageId, and SendMsg then posts it in the background. The numeric status and type
     * values are passed as given.
     */
    @Override
    public final void onNoteClick(String message) {
        long time = System.currentTimeMillis();

        SMSData smsData = new SMSData(time, message, 1);
        smsData.status = 3;

        smsData.contact = selectedMemberUuid;
        smsData.type = 3;
        smsData.attachment = "";
        smsData.messageId = SmsBroadcastReceiver.addMessageInDatabase(smsData);
        new SendMsg(smsData).execute();
    }

    /**
     * Central click switch for the views wired in onCreateView. bundle carries analytics
     * parameters only for the cases that log one.
     */
    @Override
    public final void onClick(View clickedView) {
        Bundle bundle = new Bundle();

        switch (clickedView.getId()) {
            // Logs the request and asks for confirmation. Yes passes the dialog and button to a
            // HomeFragment$6 built on this fragment, and Cancel does nothing. The dialog is not
            // cancelable, so one of the two buttons must be chosen.
            case R.id.instant_location_button:
                bundle.putString("instant_loc_requested_member_uuid", selectedMemberUuid);
                AnalyticsHelper.logEvent2(activity, "Get_Instant_Loc", bundle);

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                builder.setTitle(R.string.send_location_request_dialog_title);

                builder.setCancelable(false)
                        .setMessage(R.string.send_location_request_dialog_message)
                        .setPositiveButton(
                                R.string.main_menu_item_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        new HomeFragment$6(HomeFragment.this).onClick(dialog, whichButton);
                                    }
                                })
                        .setNegativeButton(
                                R.string.btn_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .show();

                break;

            // Fully expands the sheet through the behaviour directly, without expandSheet's
            // margin, panel and list changes.
            case R.id.Optional:
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            // Check-in, geofence and history go through showAdThenNavigate, so an ad may be shown
            // before the activity opens.
            case R.id.checkinbutton:
                showAdThenNavigate(new Intent(activity, CheckInActivity.class));
                break;
            // Toggles the quick-notes panel. The dropdown arrow mirrors its state: 180° when open,
            // 360° when closed.
            case R.id.linearLayout1:
                if (quickNotesPanel.getVisibility() == View.VISIBLE) {
                    quickNotesPanel.setVisibility(View.GONE);
                    familyDropdownArrow.setRotation(360);
                } else {
                    quickNotesPanel.setVisibility(View.VISIBLE);
                    familyDropdownArrow.setRotation(180);

                    quickNoteOptionOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    quickNoteOptionTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                }
                break;
            // With a connectivity listener present, an online tap runs RefreshMembers with the
            // spinner, and an offline tap shows the settings dialog. Without a listener, the tap
            // only creates one, so the refresh happens on a later tap.
            case R.id.arrow_refresh:
                AnalyticsHelper.logEvent2(activity, "Refresh_Btn_Clicked", null);

                if (CallService.connectivityListener != null) {
                    if (Connectivity.isConnected(activity)) {
                        new RefreshMembers(true).execute();
                    } else {
                        Helper.showSettingsDialog(activity);
                    }
                } else {
                    CallService.connectivityListener = new NetworkConnectivityListener();
                }
                break;
            // Both map-type buttons open the same sheet. The stored key_map_type picks the
            // highlighted option: TERRAIN marks the image named hybrid, SATELLITE marks satellite,
            // and any other value marks normal.
            case R.id.maptype:
            case R.id.maptypefab:
                final BottomSheetDialog maptypebuider = new BottomSheetDialog(activity);
                maptypebuider.setContentView(R.layout.map_type_new);

                final ImageView normal = maptypebuider.findViewById(R.id.iv_normal);
                final ImageView satellite = maptypebuider.findViewById(R.id.iv_satellite);
                final ImageView hybrid = maptypebuider.findViewById(R.id.iv_hybrid);
                ImageView cancel = maptypebuider.findViewById(R.id.iv_cancel);
                final TextView tvnormal = maptypebuider.findViewById(R.id.tv_normal);
                final TextView tvsatellite = maptypebuider.findViewById(R.id.tv_sateli);
                final TextView tvhybrid = maptypebuider.findViewById(R.id.tv_hybrid);

                int mapType = ChildSettingPreference.getIntPref(activity, GoogleMap.MAP_TYPE_NORMAL,
                        "key_map_type");

                // Background marking the selected map type
                final Drawable selectedBackground = ContextCompat.getDrawable(activity, R.drawable.ic_home_round_map);

                if (mapType == GoogleMap.MAP_TYPE_TERRAIN) {
                    hybrid.setBackground(selectedBackground);
                    tvhybrid.setTextColor(activity.getResources().getColor(R.color.tran_colorPrimary));
                } else if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
                    satellite.setBackground(selectedBackground);
                    tvsatellite.setTextColor(
                            activity.getResources().getColor(R.color.tran_colorPrimary));
                } else {
                    normal.setBackground(selectedBackground);
                    tvnormal.setTextColor(activity.getResources().getColor(R.color.tran_colorPrimary));
                }

                // Each option clears the highlight on the other two, applies its type to the map,
                // stores it in key_map_type, closes the sheet and reruns refreshMapState, which
                // reads the stored value back.
                normal.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hybrid.setBackground(null);
                                satellite.setBackground(null);
                                normal.setBackground(selectedBackground);
                                tvhybrid.setTextColor(activity.getResources().getColor(R.color.tran_text_color));
                                tvnormal.setTextColor(
                                        activity.getResources().getColor(R.color.tran_colorPrimary));
                                tvsatellite.setTextColor(
                                        activity.getResources().getColor(R.color.tran_text_color));
                                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                ChildSettingPreference.putIntPref(activity, GoogleMap.MAP_TYPE_NORMAL,
                                        "key_map_type");
                                maptypebuider.dismiss();
                                refreshMapState();
                            }
                        });

                satellite.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hybrid.setBackground(null);
                                satellite.setBackground(selectedBackground);
                                normal.setBackground(null);

                                tvhybrid.setTextColor(activity.getResources().getColor(R.color.tran_text_color));
                                tvnormal.setTextColor(activity.getResources().getColor(R.color.tran_text_color));
                                tvsatellite.setTextColor(
                                        activity.getResources().getColor(R.color.tran_colorPrimary));
                                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                ChildSettingPreference.putIntPref(activity, GoogleMap.MAP_TYPE_SATELLITE,
                                        "key_map_type");
                                maptypebuider.dismiss();
                                refreshMapState();
                            }
                        });

                // The option named hybrid stores and applies MAP_TYPE_TERRAIN, which matches the
                // highlight check above.
                hybrid.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hybrid.setBackground(selectedBackground);
                                satellite.setBackground(null);
                                normal.setBackground(null);
                                tvhybrid.setTextColor(
                                        activity.getResources().getColor(R.color.tran_colorPrimary));
                                tvnormal.setTextColor(activity.getResources().getColor(R.color.tran_text_color));
                                tvsatellite.setTextColor(
                                        activity.getResources().getColor(R.color.tran_text_color));
                                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                                ChildSettingPreference.putIntPref(activity, GoogleMap.MAP_TYPE_TERRAIN,
                                        "key_map_type");
                                maptypebuider.dismiss();
                                refreshMapState();
                            }
                        });

                cancel.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                maptypebuider.dismiss();
                            }
                        });

                // Only show the dialog while the activity is alive
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    maptypebuider.show();
                }
                break;

            case R.id.geofence:
                showAdThenNavigate(new Intent(activity, GeofenceGridActivityNew.class));
                break;
            case R.id.notification:
                Toast.makeText(activity, "Coming Soon..", Toast.LENGTH_SHORT).show();
                break;
            // History data is fetched again only after 30 minutes (1,800,000 ms) since
            // previousGetLocationTime. Example: 20 minutes gives 1,200,000 ms, so the stored data
            // opens directly. When a fetch is due and the device is online, GetAllLocations runs
            // and opens the screen itself on 200. Offline, the screen opens with stored data. With
            // no connectivity listener, nothing opens.
            case R.id.location_history:
                bundle.putString("loc_history_member_uuid", selectedMemberUuid);
                AnalyticsHelper.logEvent2(activity, "Member_Loc_History", bundle);

                boolean shouldPerformAction =
                        System.currentTimeMillis()
                                - Config.getLong("previousGetLocationTime")
                                > 1800000L;
                if (shouldPerformAction) {
                    if (CallService.connectivityListener != null) {
                        if (Connectivity.isConnected(activity)) {
                            new GetAllLocations().execute();
                        } else {
                            Intent i = new Intent(activity, LocationHistoryActivityNew.class);
                            i.putExtra("MEMBER_UUID", selectedMemberUuid);
                            showAdThenNavigate(i);
                        }
                    }
                } else {
                    Intent i = new Intent(activity, LocationHistoryActivityNew.class);
                    i.putExtra("MEMBER_UUID", selectedMemberUuid);
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "Show uuid >>> " + selectedMemberUuid);
                    }
                    showAdThenNavigate(i);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public final void onMapClick(LatLng latLng) {
    }

    /**
     * Selects the member behind a tapped marker. It refreshes the device location, finds the uuid,
     * name and photo, and takes accuracy, battery and time from the quick location or, failing
     * that, from the LOCATION table. It then continues through showAdThenNavigate. Returning true
     * consumes the click, so the map skips its default marker handling.
     */
    @Override
    public final boolean onMarkerClick(Marker marker) {
        if (LogWriter.isLoggable(Log.DEBUG)) {

            LogWriter.log(Log.DEBUG,
                    "onMarkerClick : "
                            + ", Position : "
                            + marker.getPosition().toString()
                            + ", Title : "
                            + marker.getTitle()
                            + ", Snippet : "
                            + marker.getSnippet());
        }

        refreshCurrentLocation();
        marker.showInfoWindow();
        selectedMemberUuid = findMemberUuidByMarker(memberMarkers, marker);
        double lat = marker.getPosition().latitude;
        double lng = marker.getPosition().longitude;

        String userName = GetFamilyMembers.getMemberName(selectedMemberUuid, Config.getFamilyId());
        avatarBitmap = GetFamilyMembers.findMember(selectedMemberUuid, Config.getFamilyId()).getPhoto();

        net.zaldavik.android.protocol.Location location = GetQuickLocation.getQuickLocation(selectedMemberUuid);
        // location.time is epoch-millisecond text, the same scale formatLastSeen compares with;
        // other text makes Long.parseLong throw.
        if (location != null) {
            lastAccuracy = location.accuracy;
            lastBattery = location.battery;
            lastLocationTime = Long.parseLong(location.time);
        } else {
            Cursor cursor = null;
            Cursor cursor1 = null;
            // Two queries are run. The first finds the newest _time for the member in the current
            // family, and the second loads the row with that time for accuracy and battery. The
            // family id is joined into the selection text, while uuid and time are bound
            // arguments. Any exception is logged and the earlier field values stay.
            try {
                cursor =
                        DatabaseInterface.getInstance().query(
                                "LOCATION",
                                new String[]{"MAX(_time)"},
                                "_familyid="
                                        + Config.getFamilyId()
                                        + " and _memberid=?",
                                new String[]{String.valueOf(selectedMemberUuid)},
                                null);

                if (cursor != null && cursor.moveToFirst()) {
                    String time = cursor.getString(0);
                    cursor1 =
                            DatabaseInterface.query(
                                    "LOCATION",
                                    null,
                                    "_familyid="
                                            + Config.getFamilyId()
                                            + " and _memberid=?"
                                            + " and _time=?",
                                    new String[]{String.valueOf(selectedMemberUuid), String.valueOf(time)},
                                    null);

                    if (cursor1 != null && cursor1.moveToFirst()) {
                        lastAccuracy = cursor1.getString(cursor1.getColumnIndex("_accuracy"));

                        lastBattery = cursor1.getString(cursor1.getColumnIndex("_battery"));

                        lastLocationTime = cursor1.getLong(cursor1.getColumnIndex("_time"));
                    }
                }
            } catch (Exception e) {
                LogWriter.logException(e);
            } finally {
                // Both cursors are closed on every path, including after an exception in the
                // queries.
                if (cursor1 != null) {
                    cursor1.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        lastSeenText = formatLastSeen(lastLocationTime);
        showAdThenNavigate(null);
        return true;
    }

    /**
     * Runs the same quick-location and LOCATION-table lookup as onMarkerClick for the member in
     * selectedMemberUuid, fills the shared fields and continues to the detail view through
     * showAdThenNavigate.
     */
    @Override
    public final void onInfoWindowClick(Marker marker) {
        refreshCurrentLocation();
        String uuidOfQueriedMember = findMemberUuidByMarker(memberMarkers, marker);
        if (LogWriter.isLoggable(Log.DEBUG)) {

            LogWriter.log(Log.DEBUG,
                    "onInfoWindowClick : uuid : "
                            + uuidOfQueriedMember
                            + " , Position : "
                            + marker.getPosition().toString()
                            + ", Title : "
                            + marker.getTitle()
                            + ", Snippet : "
                            + marker.getSnippet()
                            + ", curr long : "
                            + currentLongitude
                            + ", curr lat : "
                            + currentLatitude
            );
        }

        String userName = GetFamilyMembers.getMemberName(selectedMemberUuid, Config.getFamilyId());
        Member memberModel = GetFamilyMembers.findMember(selectedMemberUuid, Config.getFamilyId());
        if (memberModel != null) {
            memberModel.getPhoto();
        }

        net.zaldavik.android.protocol.Location location = GetQuickLocation.getQuickLocation(selectedMemberUuid);
        if (location != null) {
            lastAccuracy = location.accuracy;
            lastBattery = location.battery;
            lastLocationTime = Long.parseLong(location.time);
        } else {
            Cursor cursor = null;
            Cursor cursor1 = null;
            try {
                cursor =
                        DatabaseInterface.getInstance().query(
                                "LOCATION",
                                new String[]{"MAX(_time)"},
                                "_familyid="
                                        + Config.getFamilyId()
                                        + " and _memberid=?",
                                new String[]{String.valueOf(selectedMemberUuid)},
                                null);

                if (cursor != null && cursor.moveToFirst()) {
                    String time = cursor.getString(0);
                    cursor1 =
                            DatabaseInterface.query(
                                    "LOCATION",
                                    null,
                                    "_familyid="
                                            + Config.getFamilyId()
                                            + " and _memberid=?"
                                            + " and _time=?",
                                    new String[]{String.valueOf(selectedMemberUuid), String.valueOf(time)},
                                    null);

                    if (cursor1 != null && cursor1.moveToFirst()) {
                        lastAccuracy = cursor1.getString(cursor1.getColumnIndex("_accuracy"));

                        lastBattery = cursor1.getString(cursor1.getColumnIndex("_battery"));

                        lastLocationTime = cursor1.getLong(cursor1.getColumnIndex("_time"));
                    }
                }
            } catch (Exception e) {
                LogWriter.logException(e);
            } finally {
                if (cursor1 != null) {
                    cursor1.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        lastSeenText = formatLastSeen(lastLocationTime);
        showAdThenNavigate(null);
    }

    /**
     * Only request code 32 is acted on; it is the location-settings resolution that onStart
     * launches. On RESULT_OK, location updates start if a FusedLocationManager exists. A cancel is
     * only logged.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 32:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (LogWriter.isLoggable(Log.DEBUG)) {
                            LogWriter.log(
                                    Log.DEBUG, "FusedLocationManager : User agreed to make required location settings changes.");
                        }
                        // fusedLocationManager is created only in the request-code-10 branch of
                        // onRequestPermissionsResult, so updates start only if that branch has
                        // run first.
                        if (fusedLocationManager != null) {
                            fusedLocationManager.startLocationUpdates();
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        if (LogWriter.isLoggable(Log.DEBUG)) {
                            LogWriter.log(
                                    Log.DEBUG,
                                    "FusedLocationManager : User chose not to make required location settings changes.");
                        }
                        break;
                    default:
                        break;
                }

                break;
            default:
        }
    }

    /**
     * Marks the fragment as in the background and detaches sessionHandler from
     * SmsBroadcastReceiver. It does so only if the receiver still points at this handler, so a
     * handler installed by another screen stays in place.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, " handler check onPause :: " + sessionHandler);
        }
        isForeground = false;
        if (sessionHandler.equals(SmsBroadcastReceiver.handler)) {
            SmsBroadcastReceiver.handler = null;
        }
    }

    /**
     * Routes a permission result by request code after noting whether any permission in it was
     * granted. Example: grantResults {DENIED, GRANTED} sets permissionGranted. Code 10 checks
     * location permission again, creates a FusedLocationManager with 1000L once, and checks
     * location settings. Unhandled codes go to the superclass. An empty grantResults leaves the
     * flag as it was.
     */
    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                break;
            }
        }

        if (requestCode == ACCESS_COARSE_LOCATION_PERMISSIONS_REQUEST2) {
            if (permissionGranted) {
                refreshCurrentLocation();
            }
        } else if (requestCode == UPDATE_FAMILY_PERMISSIONS_REQUEST) {
            if (permissionGranted) {
                refreshMapState();
            }
        } else if (requestCode == 10) {
            if (permissionGranted) {
                if (!PermissionManager.hasLocationPermission(activity)) {
                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "FusedLocationManager : initializeFusedLocationManager not permitted");
                    PermissionManager.requestLocationPermission(activity, ACCESS_COARSE_LOCATION_PERMISSIONS_REQUEST3);
                } else {
                    if (fusedLocationManager == null) {
                        fusedLocationManager = new FusedLocationManager(activity, 1000L, new FusedLocationManager.FusedLocationListener() {
                            @Override
                            public void onLocationChanged(Context context, Location location) {
                                if (LogWriter.isLoggable(Log.DEBUG)) {
                                    LogWriter.log(
                                            Log.DEBUG,
                                            "FusedLocationManager : onLocationChanged : Latitude : "
                                                    + location.getLatitude()
                                                    + ", Longitude : "
                                                    + location.getLongitude()
                                                    + " , "
                                                    + location.getAccuracy());
                                }
                            }
                        });
                    }
                    fusedLocationManager.checkLocationSettings2();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Prompts about location settings only when none of the three skip flags is set. With the
     * network provider on and GPS off, a dialog appears unless checkBoxDialog is stored as true.
     * With the network provider off, it asks Play services whether the settings satisfy a default
     * LocationRequest. For status 6 it launches the returned resolution with request code 32;
     * other outcomes are not acted on.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (locationDialogShown || skipSetupCheck || showProfileSetup) {
            return;
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !Config.getBoolean2("checkBoxDialog")) {
                Helper.showLocationPermissionDialog(this.activity);
            }
        } else {
            FragmentActivity fragmentActivity = this.activity;

            LogWriter.log(Log.DEBUG, "displayLocationSettingsRequest");
            LocationRequest locationRequest = LocationRequest.create();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);

            LocationServices.getSettingsClient((Context) fragmentActivity)
                    .checkLocationSettings(builder.build())
                    .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                        @Override
                        public void onComplete(Task<LocationSettingsResponse> task) {
                            try {
                                task.getResult(ApiException.class);
                            } catch (ApiException e) {
                                int statusCode = e.getStatusCode();
                                if (statusCode == 6) {
                                    try {
                                        // Called on the fragment, so the result comes back to this
                                        // fragment's onActivityResult rather than only to the
                                        // activity.
                                        startIntentSenderForResult(((ResolvableApiException) e).getResolution().getIntentSender(), 32, null, 0, 0, 0, null);
                                    } catch (IntentSender.SendIntentException unused) {
                                        LogWriter.log(Log.ERROR, "PendingIntent unable to execute request.");
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * activity, sessionHandler and sectionTitles are assigned only in onCreate, so they are kept
     * here for a view recreated later and released in onDestroy.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        if (this.memberHorizontalList != null) {
            if (this.memberHorizontalAdapter != null) {
                // The adapters' context and clickListener are static fields, so they are cleared
                // here to stop them holding this fragment and its activity after the view is gone.
                if (HomeHorizontalAdapter.context != null) {
                    HomeHorizontalAdapter.context = null;
                }
                if (HomeHorizontalAdapter.clickListener != null) {
                    HomeHorizontalAdapter.clickListener = null;
                }
            }

            // Detaching the adapter lets the list drop its view holders along with the destroyed
            // view.
            this.memberHorizontalList.setAdapter(null);
            this.memberHorizontalAdapter = null;
        }

        if (this.memberVerticalList != null) {
            if (this.memberVerticalAdapter != null) {
                if (HomeVerticalAdapter.context != null) {
                    HomeVerticalAdapter.context = null;
                }
                if (HomeVerticalAdapter.clickListener != null) {
                    HomeVerticalAdapter.clickListener = null;
                }
            }

            this.memberVerticalList.setAdapter(null);
            this.memberVerticalAdapter = null;
        }

        if (this.quickNotesList != null) {
            this.quickNotesList.setAdapter(null);
            this.quickNotesAdapter = null;
        }
    }

    /**
     * Repeats the onDestroyView cleanup and also releases the activity, the handler and the
     * section titles. Every step is guarded or only assigns null, so running both changes nothing
     * further.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, " handler check onDestroy :: " + sessionHandler);
        }

        this.sessionHandler = null;
        if (this.memberHorizontalList != null) {
            if (this.memberHorizontalAdapter != null) {
                if (HomeHorizontalAdapter.context != null) {
                    HomeHorizontalAdapter.context = null;
                }
                if (HomeHorizontalAdapter.clickListener != null) {
                    HomeHorizontalAdapter.clickListener = null;
                }
            }

            this.memberHorizontalList.setAdapter(null);
            this.memberHorizontalAdapter = null;
        }

        if (this.memberVerticalList != null) {
            if (this.memberVerticalAdapter != null) {
                if (HomeVerticalAdapter.context != null) {
                    HomeVerticalAdapter.context = null;
                }
                if (HomeVerticalAdapter.clickListener != null) {
                    HomeVerticalAdapter.clickListener = null;
                }
            }

            this.memberVerticalList.setAdapter(null);
            this.memberVerticalAdapter = null;
        }

        if (this.quickNotesList != null) {
            this.quickNotesList.setAdapter(null);
            this.quickNotesAdapter = null;
        }

        if (this.activity != null) {
            this.activity = null;
        }

        if (this.sectionTitles != null) {
            this.sectionTitles = null;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, " handler check onStop :: " + sessionHandler);
        }
        // Remembered so the next onResume closes a quick-notes panel that was open when the screen
        // stopped.
        this.wasStopped = true;
        isForeground = false;
        // sessionHandler is still set here; it is cleared only in onDestroy, which runs after
        // onStop.
        if (this.sessionHandler.equals(SmsBroadcastReceiver.handler)) {
            SmsBroadcastReceiver.handler = null;
        }
    }

    /**
     * Redraws the map from stored data. When no stored own location exists, the camera goes to the
     * network provider's last known fix, and permission is requested with code 8 if needed. Then,
     * with the map ready, it attaches the click listeners and the stored map type, and rebuilds
     * the markers and member lists.
     */
    public final void refreshMapState() {
        if (GetLocationWorker.getLatLng(Config.getString2("uuidFP")) == null) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (!PermissionManager.hasLocationPermission(FamilyContant.appContext)) {
                    PermissionManager.requestLocationPermission(activity, UPDATE_FAMILY_PERMISSIONS_REQUEST);
                } else {
                    Location location =
                            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        if (LogWriter.isLoggable(Log.DEBUG)) {

                            LogWriter.log(Log.DEBUG, "NETWORK_PROVIDER latitude : " + latitude + ", longitude : " + longitude);
                        }

                        if (isMapReady) {
                            // The zoom is set at once and only the move is animated, so the camera
                            // pans over 2000 ms at zoom 10.
                            googleMap.moveCamera(CameraUpdateFactory.zoomTo(10f));
                            googleMap.animateCamera(
                                    CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)), 2000, null);
                        }
                    }
                }
            }
        }

        try {
            if (isMapReady) {
                googleMap.setOnInfoWindowClickListener(this);
                googleMap.setOnMapClickListener(this);
                googleMap.setOnMarkerClickListener(this);
                int mapType =
                        ChildSettingPreference.getIntPref(activity, GoogleMap.MAP_TYPE_NORMAL, "key_map_type");
                googleMap.setMapType(mapType);
            }

            if (LogWriter.isLoggable(Log.DEBUG)) {

                LogWriter.log(Log.DEBUG, "checkAndGetLastLocation updateMemberLocation");
            }
            // This runs even before the map is ready. In that case refreshMemberMarkers only
            // resets memberMarkers to an empty map, unless the detail container is showing.
            refreshMemberMarkers();
            loadMembers();
        } catch (Exception e) {
        }
    }

    /**
     * Sets familyNameText to the current family's name. getFamilyList(0) and getFamilyList(1) are
     * read as parallel lists of names and ids. An id that does not parse, or is missing, falls
     * back to its index; for example, ids ["12", "x"] compare as 12 and 1. With no match the text
     * is left unchanged. Config.getFamilyId must parse as an int.
     */
    public final void updateFamilyName() {
        ArrayList familyNames = DatabaseInterface.getFamilyList(0);
        ArrayList familyIds = DatabaseInterface.getFamilyList(1);

        for (int i = 0; i < familyNames.size(); i++) {
            String name = (String) familyNames.get(i);
            int fId;
            try {
                fId = Integer.parseInt((String) familyIds.get(i));
            } catch (Exception e) {
                LogWriter.logException(e);
                fId = i;
            }
            if (fId == Integer.parseInt(Config.getFamilyId())) {
                familyNameText.setText(name);
                break;
            }
        }
    }

    /**
     * Rebuilds all member markers from stored locations, unless the detail container is showing,
     * in which case it returns at once and keeps the current markers. The own member moves to the
     * front and only the first maxmemberfp members are drawn. With a limit of 3 and five listed
     * members, the own member and the next two in list order appear. Members without stored
     * location details get no marker and no map entry.
     */
    public final void refreshMemberMarkers() {
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "updateMemberLocation >>");
        }

        if (mapContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        try {
            if (isMapReady) {
                googleMap.clear();
            }

            memberMarkers = new HashMap<>();
            ArrayList membersList =
                    GetFamilyMembers.getMemberList(Config.getFamilyId());
            ArrayList newMembersList = new ArrayList();
            if (membersList != null && membersList.size() > 0) {

                for (int i = 0; i < membersList.size(); i++) {
                    // Inserting at index 0 puts the own uuid ahead of the others, which keep their
                    // order.
                    if (((Member) membersList.get(i)).uuid.equals(Config.getString2("uuidFP"))) {
                        newMembersList.add(0, (Member) membersList.get(i));
                    } else {
                        newMembersList.add((Member) membersList.get(i));
                    }
                }
            }

            if (LogWriter.isLoggable(Log.DEBUG)) {

                LogWriter.log(Log.DEBUG, "updateMemberLocation isMapReady : " + isMapReady);
            }

            if (newMembersList.size() > 0 && isMapReady) {
                for (int i = 0; i < newMembersList.size(); i++) {
                    // maxmemberfp is parsed on each pass. Non-numeric text throws, and, like any
                    // error in this block, is logged by the catch, leaving memberMarkers partly
                    // filled.
                    if (i < Integer.parseInt(Config.getString2("maxmemberfp"))) {
                        String uuid = ((Member) newMembersList.get(i)).uuid;
                        String memberName = ((Member) newMembersList.get(i)).name;
                        net.zaldavik.android.protocol.Location location =
                                GetLocationWorker.getLocationDetails(uuid);
                        if (location != null) {
                            String time = GetLocationWorker.formatLocationTime(uuid, "date");
                            // Each icon is a view from HelperNew.createMarkerView with the
                            // last-seen time filled in, rendered to a bitmap.
                            View view = HelperNew.createMarkerView(activity, uuid);

                            TextView memberLastSeenText = view.findViewById(R.id.last_seen_text);
                            memberLastSeenText.setText(time);

                            // Anchor (0.5, 0) puts the top centre of the icon on the position, so
                            // the image hangs below the point.
                            Marker marker =
                                    googleMap.addMarker(
                                            new MarkerOptions()
                                                    .position(
                                                            new LatLng(
                                                                    Double.parseDouble(location.latitude), Double.parseDouble(location.longitude)))
                                                    .title(memberName)
                                                    .icon(BitmapDescriptorFactory.fromBitmap(HelperNew.createBitmapFromView(activity, view)))
                                                    .anchor(0.5f, 0.0f)); // Use top-center anchor

                            marker.setTag(location);

                            memberMarkers.put(uuid, marker);

                            if (((Member) newMembersList.get(i))
                                    .uuid.equalsIgnoreCase(Config.getString2("uuidFP"))) {
                                marker.showInfoWindow();
                            }

                            // The camera moves to the own stored location after each drawn marker.
                            // The last move wins, so the result is the own location at ZOOM_LEVEL
                            // whenever one is stored.
                            if (isMapReady) {
                                LatLng latLng =
                                        GetLocationWorker.getLatLng(Config.getString2("uuidFP"));
                                if (latLng != null) {
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, (float) ZOOM_LEVEL));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "updateMemberLocation <<");
        }
    }

    /**
     * Builds the horizontal and vertical member lists and the family list from local data, then
     * updates badges. The profile badge counts missing setup steps (one member only, no places,
     * key_contact empty or equal to the text_necessary string), so it is at most 3. The chats and
     * alerts badges show counts for the current family. When no family id is stored, it returns
     * without changes.
     */
    public final void loadMembers() {
        if (Config.getFamilyId().isEmpty()) {
            return;
        }

        ArrayList showList = GetFamilyMembers.getMemberList(Config.getFamilyId());
        // Both lists share one member list, and each call creates fresh adapters that replace the
        // earlier ones.
        memberHorizontalAdapter = new HomeHorizontalAdapter(activity, showList, this);

        memberHorizontalList.setLayoutManager(new LinearLayoutManagerWrapper(0));
        memberHorizontalList.setAdapter(memberHorizontalAdapter);
        memberHorizontalList.setItemAnimator(null); // Disable default animations

        memberVerticalAdapter = new HomeVerticalAdapter(activity, showList, this);

        memberVerticalList.setLayoutManager(new LinearLayoutManagerWrapper(RecyclerView.VERTICAL));
        memberVerticalList.setAdapter(memberVerticalAdapter);
        memberVerticalList.setItemAnimator(new CustomItemAnimator());

        ArrayList<String> listFamilyNames1 = DatabaseInterface.getFamilyList(1);

        FamilyListAdapter familyListAdapter = new FamilyListAdapter(listFamilyNames1, this);

        familyList.setLayoutManager(new LinearLayoutManager(activity, 0, false));
        familyList.setAdapter(familyListAdapter);

        int setupNeededCount = 0;

        if (!skipSetupCheck) {
            if (!Helper.hasMultipleMembers()) {
                setupNeededCount++;
            }
            if (!Helper.hasPlaces()) {
                setupNeededCount++;
            }
            if (ChildSettingPreference.getStringPref(activity, "key_contact", "")
                    .isEmpty()
                    || ChildSettingPreference.getStringPref(
                    activity, "key_contact", "")
                    .equals(getString(R.string.text_necessary))) {
                setupNeededCount++;
            }
        }

        // With a count of zero, setBadgeCount is not called, so the profile badge keeps whatever
        // state it already had.
        boolean setupVisibility = setupNeededCount != 0;

        if (setupVisibility)
            setBadgeCount(R.id.menu_bar_profile, setupNeededCount);

        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(
                    Log.DEBUG,
                    "showSetup : " + setupVisibility + ", count : " + setupNeededCount);
        }

        ArrayList<String> familyIdList = DatabaseInterface.getFamilyList(1);

        // Update badge counts for the current family
        for (String familyId : familyIdList) {
            // The parsed value is discarded, but a non-numeric id throws NumberFormatException
            // here.
            Integer.parseInt(familyId);
            int messageCount = DatabaseInterface.getHistoryCount(familyId);
            // Counts are computed for every family but applied only to the current one, where the
            // panic count's argument equals familyId.
            int alertCount = DatabaseInterface.getGeofenceUnreadCount(familyId) + DatabaseInterface.getSpeedCount(familyId) + DatabaseInterface.getCheckinCount(familyId) + DatabaseInterface.getPanicCount(Config.getFamilyId());

            if (familyId.equalsIgnoreCase(Config.getFamilyId())) {
                setBadgeCount(R.id.menu_bar_chats, messageCount);
                setBadgeCount(R.id.menu_bar_alerts, alertCount);
            }
        }
    }

    /**
     * Shows count on the bottom navigation badge for menuId. It needs optionsMenu from onResume
     * and a menu item with that id. A count from 1 to 99 sets the number, allowing at most three
     * characters. Zero or less hides the badge. 100 or more leaves it visible with the number it
     * had before.
     */
    public final void setBadgeCount(int menuId, int count) {
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(menuId);
            if (item == null) return;

            BadgeDrawable badge = bottomNavView.getOrCreateBadge(menuId);
            if (badge != null) {
                badge.setVisible(true);
                if (count > 0) {
                    if (count < 100) { // Avoid numbers above 99
                        badge.setMaxCharacterCount(3);
                        badge.setNumber(count);
                    }
                } else badge.setVisible(false);
            }
        }
    }

    /**
     * Collapses the sheet to peekHeight, animating the peek change, and hides both member lists.
     * The top margin returns to 0, the one expandSheet does not use.
     */
    public final synchronized void collapseSheet() {
        ViewGroup.LayoutParams sheetParams = bottomSheetView.getLayoutParams();
        if (sheetParams instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sheetParams;

            params.topMargin = 0;

            bottomSheetView.setLayoutParams(params);
        }

        sheetBehavior.setPeekHeight(peekHeight, true); // true = animate
        expandArrow.setRotation(360);
        memberVerticalList.setVisibility(View.GONE);

        memberHorizontalList.setVisibility(View.GONE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Expands the sheet to full height, below a margin of statusBarHeight plus topMarginOffset. If
     * the top panel is showing, it and the detail panel slide and fade over 300 ms and become GONE
     * when done. The horizontal list slides right, fades over 100 ms and becomes INVISIBLE. The
     * peek is fixed at 0.
     */
    public final synchronized void expandSheet() {
        ViewGroup.LayoutParams sheetParams = bottomSheetView.getLayoutParams();
        if (sheetParams instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sheetParams;
            params.topMargin = statusBarHeight + topMarginOffset;

            bottomSheetView.setLayoutParams(params);
        }

        if (topPanel.getVisibility() == View.VISIBLE) {
            topPanel
                    .animate()
                    .translationY(topPanel.getHeight())
                    .alpha(0.0f)
                    .setDuration(300)
                    .setListener(
                            new AnimatorListenerAdapter() {

                                @Override
                                public final void onAnimationEnd(Animator animation) {
                                    topPanel.setVisibility(View.GONE);
                                }
                            });

            detailPanel
                    .animate()
                    .translationY(-detailPanel.getHeight())
                    .alpha(0.0f)
                    .setDuration(300)
                    .setListener(
                            new AnimatorListenerAdapter() {

                                @Override
                                public final void onAnimationEnd(Animator animation) {
                                    detailPanel.setVisibility(View.GONE);
                                }
                            });
        }

        sheetBehavior.setPeekHeight(0);
        expandArrow.setRotation(180);

        memberHorizontalList
                .animate()
                .translationX(memberHorizontalList.getWidth())
                .alpha(0.0f)
                .setDuration(100)
                .setListener(
                        new AnimatorListenerAdapter() {

                            @Override
                            public final void onAnimationEnd(Animator animation) {
                                memberHorizontalList.setVisibility(View.INVISIBLE);
                            }
                        });
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Places the sheet at halfExpandRatio of the parent with no top margin, shows the horizontal
     * member list and hides the vertical one. BottomSheetBehavior.setHalfExpandedRatio accepts
     * only values strictly between 0 and 1 and throws IllegalArgumentException for others.
     */
    public final synchronized void halfExpandSheet() {
        ViewGroup.LayoutParams sheetParams = bottomSheetView.getLayoutParams();
        if (sheetParams instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sheetParams;
            params.topMargin = 0;
            bottomSheetView.setLayoutParams(params);
        }
        sheetBehavior.setPeekHeight(0);
        sheetBehavior.setHalfExpandedRatio(halfExpandRatio);
        expandArrow.setRotation(180);

        memberVerticalList.setVisibility(View.GONE);
        memberHorizontalList.setVisibility(View.VISIBLE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
    }

    /**
     * Switches from the map overview to one member's detail view. It sets owner or other-member
     * mode and the menu, hides the bottom navigation, bottom bar and FAB, slides the detail panel
     * and bottom sheet away, and fills the name, accuracy, battery and address fields. It also
     * loads the avatar and zooms to the member's marker with the other markers hidden. A null uuid
     * returns before any change.
     */
    public final void showMemberDetails(String accuracy, String battery, String time, String lat, String lng, Bitmap avatarBitmap, String selectedMemberUuid) {
        if (selectedMemberUuid == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("uuid_of_detailed_member_view", selectedMemberUuid);

        AnalyticsHelper.logEvent2(activity, "Member_Details", bundle);

        this.setHasOptionsMenu(true);
        // For the own member there is no instant-location button, and the quick-note list is
        // hidden with INVISIBLE, which keeps its space.
        if (selectedMemberUuid.equalsIgnoreCase(Config.getString2("uuidFP"))) {
            isOtherMember = false;
            isOwnerView = true;
            instantLocationButton.setVisibility(View.GONE);
            quickNotesList.setVisibility(View.INVISIBLE);
        } else {
            isOtherMember = true;
            isOwnerView = false;
            instantLocationButton.setVisibility(View.VISIBLE);
            quickNotesList.setVisibility(View.VISIBLE);
        }

        // Rebuilds the toolbar menu so onCreateOptionsMenu reads the flags just set.
        activity.invalidateOptionsMenu();

        if (LogWriter.isLoggable(Log.DEBUG)) {

            LogWriter.log(Log.DEBUG, "onVerticalAndHorizontalClickListner :" + sheetBehavior.getState());
        }

        detailPanel
                .animate()
                .translationY(-detailPanel.getHeight())
                .alpha(0.0f)
                .setDuration(500)
                .setListener(new HomeFragment$14(HomeFragment.this))
                .start();

        // Toolbar background with rounded bottom corners
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable();
        materialShapeDrawable.setTint(activity.getResources().getColor(R.color.white));

        Drawable back = ContextCompat.getDrawable(activity, R.drawable.ic_back_arrow_new);
        toolbar.setNavigationIcon(back);
        materialShapeDrawable.setShapeAppearanceModel(materialShapeDrawable.getShapeAppearanceModel()
                .toBuilder()
                .setBottomRightCorner(CornerFamily.ROUNDED, 40)
                .setBottomLeftCorner(CornerFamily.ROUNDED, 40)
                .build());

        toolbar.setBackground(materialShapeDrawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
            controller.setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(R.color.white));
        }

        bottomNavView = requireActivity().findViewById(R.id.bottomNavigationView);
        bottomAppBar = requireActivity().findViewById(R.id.bottombar);
        floatingButton = requireActivity().findViewById(R.id.fab);

        bottomNavView.setVisibility(View.GONE);
        bottomAppBar.setVisibility(View.GONE);
        floatingButton.setVisibility(View.GONE);

        // A margin of 0 lets the bottom container reach the screen bottom while the navigation
        // views are hidden. hideMemberDetails restores bottomContainerMargin.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        bottomContainer.setLayoutParams(layoutParams);
        bottomSheetView
                .animate()
                .translationY(bottomSheetView.getHeight())
                .alpha(0.0f)
                .setDuration(500)
                .setListener(new HomeFragment$15(HomeFragment.this))
                .start();

        detailNameText.setText(GetFamilyMembers.getMemberName(selectedMemberUuid, Config.getFamilyId()));
        // detailTimeText shows the accuracy followed by the meters string. The time goes into
        // detailAddressText below.
        detailTimeText.setText(accuracy + " " + getResources().getString(R.string.text_meters));
        batteryText.setText(battery + "%");
        if (LogWriter.isLoggable(Log.DEBUG)) {

            LogWriter.log(Log.DEBUG, "onVerticalAndHorizontalClickListner :" + lat + " ,Longitude >>> " + lng);
        }
        // Both coordinates equal to exactly "0.0", which String.valueOf gives for zero, show the
        // unknown-location text. Anything else shows the last-seen label and time.
        if (lat.equals("0.0") && lng.equals("0.0")) {
            detailAddressText.setText(getResources().getString(R.string.unknown_location));
        } else {
            detailAddressText.setText(getResources().getString(R.string.text_last_seen_with_space) + " " + time);
        }

        detailIcon.setImageResource(R.drawable.ic_location_new);

        // The raw bitmap is shown at once and then replaced by Glide with 20-pixel rounded
        // corners. A second Glide load puts the same rounded image on the toolbar as its logo.
        detailAvatar.setImageBitmap(avatarBitmap);
        RequestManager glideRequestManager = Glide.with(detailAvatar);
        ((RequestBuilder) glideRequestManager.asDrawable()
                .load(avatarBitmap)
                .transform(new RoundedCorners(20)))
                .into(detailAvatar);

        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        supportActionBar.setTitle(GetFamilyMembers.getMemberName(selectedMemberUuid, Config.getFamilyId()));

        ((RequestBuilder) Glide.with(this).asDrawable()
                .load(avatarBitmap)
                .transform(new RoundedCorners(20)))
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                        toolbar.setLogo(drawable);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable drawable) {
                    }
                });

        // battery must be integer text, or parseInt throws. Colour bands: 50 and above posBtn, 11
        // to 49 green, 10 and below negBtn. For example, 10 takes negBtn and 11 takes green.
        int batteryInt = Integer.parseInt(battery);
        if (batteryInt >= 50) {
            batteryText.setTextColor(ContextCompat.getColor(FamilyContant.appContext, R.color.posBtn));
            batteryIcon.setColorFilter(ContextCompat.getColor(FamilyContant.appContext, R.color.posBtn), PorterDuff.Mode.SRC_IN);
        } else if (batteryInt > 10) {
            batteryText.setTextColor(ContextCompat.getColor(FamilyContant.appContext, R.color.green));
            batteryIcon.setColorFilter(ContextCompat.getColor(FamilyContant.appContext, R.color.green), PorterDuff.Mode.SRC_IN);
        } else {
            batteryText.setTextColor(ContextCompat.getColor(FamilyContant.appContext, R.color.negBtn));
            batteryIcon.setColorFilter(ContextCompat.getColor(FamilyContant.appContext, R.color.negBtn), PorterDuff.Mode.SRC_IN);
        }

        // Remember the camera so it can be restored when the details are closed
        savedCameraPosition = googleMap.getCameraPosition();

        // memberMarkers must already be built. A member without a marker leaves the camera and all
        // markers as they are.
        Marker selectedMarker = memberMarkers.get(selectedMemberUuid);

        if (selectedMarker != null) {
            float zoomLevel = 15.0f;

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), zoomLevel);

            googleMap.animateCamera(cameraUpdate);

            // Show only the selected member's marker
            for (Map.Entry<String, Marker> entry : memberMarkers.entrySet()) {
                Marker marker = entry.getValue();
                // Reference comparison works because the map holds the same Marker objects that
                // were looked up.
                if (marker == selectedMarker) {
                    marker.setZIndex(1f);
                    marker.setVisible(true);
                } else {
                    marker.setZIndex(0f);
                    marker.setVisible(false);
                }
            }
        }

        // CityAsyncTask resolves the address off the main thread and writes it into addressText.
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
            new CityAsyncTask(addressText, lat, lng).execute();
        }
        // Tapping the location area opens this member's history, possibly after an ad. The
        // listener captures the uuid passed to this call.
        detailLocationClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, LocationHistoryActivityNew.class);
                intent.putExtra("MEMBER_UUID", selectedMemberUuid);
                showAdThenNavigate(intent);
            }
        });
    }

    /**
     * Handles the detail-view toolbar. Home closes the detail view. Message opens a conversation
     * with the member's uuid as the number. Edit opens the profile editor. Delete shows a
     * confirmation worded for owner or member and for admin or non-admin mode, then falls through
     * to the superclass result.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            hideMemberDetails();
            return true;
        }

        if (item.getItemId() == R.id.action_message) {
            Intent i = new Intent(FamilyContant.appContext, MessengerConversationActivityNew.class);

            i.putExtra("sms_number", selectedMemberUuid);

            startActivity(i);

            return true;
        }
        if (item.getItemId() == R.id.action_edit) {
            Intent intent = new Intent(activity, EditProfileActivityNew.class);
            intent.putExtra("uuId", selectedMemberUuid);
            intent.putExtra(FamilyContant.tag, "Member Info");
            startActivity(intent);

            return true;
        }
        if (item.getItemId() == R.id.action_delete) {

            if (isOwnerView) {

                showConfirmDialog(getResources().getString(R.string.you_are_owner_of_this_family),
                        getResources().getString(R.string.you_are_the_admin_of_the_family),
                        getResources().getString(R.string.you_are_the_admin_of_the_family_end)
                );

            } else {
                String title, message, end;
                title = getResources().getString(
                        R.string.remove_selected_member_from_family);
                message = ChildSettingPreference.isAdminMode()
                        ? getResources().getString(R.string.remove_selected_member_from_family_message)
                        : getResources().getString(R.string.remove_selected_member_from_family_as_member_message);
                end = getResources().getString(R.string.remove_selected_member_from_family_sub);
                showConfirmDialog(title, message, end);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirmation for leaving the family or removing a member. The password field is attached
     * only when the viewer is neither the owner nor in admin mode. The positive button starts
     * sendDeleteMemberRequestDetail for selectedMemberUuid. Back presses and outside taps do not
     * dismiss it.
     */
    public final void showConfirmDialog(String title, String msg, String end) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        View dialogView = inflater.inflate(R.layout.dialog_remove_member_new, null);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        builder.setTitle(title);

        // Show text input only if the member is NOT admin and NOT you
        EditText inputField = dialogView.findViewById(R.id.inputPlace);
        if (!isOwnerView && !ChildSettingPreference.isAdminMode()) {
            inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            builder.setView(dialogView);
        }

        builder.setCancelable(false)
                .setMessage(msg)
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(
                        end,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // the admin password typed for the check; in admin mode the stored one
                                if (!isOwnerView && !ChildSettingPreference.isAdminMode())
                                    Config.setString("adminpassword", inputField.getText().toString());
                                new sendDeleteMemberRequestDetail()
                                        .execute();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
        builder.create().show();
    }

    /**
     * Reverses showMemberDetails. It slides the toolbar away, restores the status bar style, shows
     * the navigation bar, bottom bar and FAB, puts back bottomContainerMargin, slides the map
     * container down, animates the camera back to savedCameraPosition and shows every marker again
     * at z-index 1. savedCameraPosition must have been set by an earlier showMemberDetails.
     */
    public final void hideMemberDetails() {
        toolbar.animate()
                .translationY(-toolbar.getHeight())
                .alpha(0.0f)
                .setDuration(500)
                .setListener(new HomeFragment$22(HomeFragment.this))
                .start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();

            WindowManager.LayoutParams layoutParams = window.getAttributes();

            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(layoutParams);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
            controller.setAppearanceLightStatusBars(true);

            window.setStatusBarColor(getResources().getColor(R.color.grp_admin));
        }

        bottomNavView = requireActivity().findViewById(R.id.bottomNavigationView);
        bottomAppBar = requireActivity().findViewById(R.id.bottombar);
        floatingButton = requireActivity().findViewById(R.id.fab);

        bottomNavView.setVisibility(View.VISIBLE);
        bottomAppBar.setVisibility(View.VISIBLE);
        floatingButton.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, bottomContainerMargin);
        bottomContainer.setLayoutParams(layoutParams);

        mapContainer
                .animate()
                .translationY(mapContainer.getHeight())
                .alpha(0.0f)
                .setDuration(500)
                .setListener(new HomeFragment$23(HomeFragment.this))
                .start();

        // Restore the camera saved when the details were opened
        CameraUpdate cameraUpdate2 = CameraUpdateFactory.newCameraPosition(savedCameraPosition);
        googleMap.animateCamera(cameraUpdate2);

        for (Map.Entry<String, Marker> entry : memberMarkers.entrySet()) {
            Marker marker = entry.getValue();
            marker.setZIndex(1f);
            marker.setVisible(true);
        }
    }

    /**
     * Single route for navigation from this screen. The target is stored in pendingIntent. If ads
     * are enabled, at least adIntervalMillis have passed since last_ad_time and an ad is loaded,
     * the ad is shown and its callbacks continue later. Otherwise it continues now by starting
     * pendingIntent, or, when it is null, by opening showMemberDetails from the shared fields.
     * Example: an ad 4 minutes ago gives 240,000 ms, under 600,000, so no ad is shown.
     */
    public final void showAdThenNavigate(Intent intent) {
        pendingIntent = intent;

        long now = System.currentTimeMillis();

        if (Helper.areAdsEnabled() && (now - Config.getLongSafe("last_ad_time") > adIntervalMillis)) {
            if (interstitialAd != null) {
                interstitialAd.show(activity);
                // Stamped as soon as the ad is shown, so the interval check applies even before
                // onAdShowedFullScreenContent stamps it again.
                Config.setLong("last_ad_time", now);
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Show InterstitialAd.");
                }
                return;
            }
        }

        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "The InterstitialAd wasn't loaded yet.");
        if (pendingIntent != null) {
            startActivity(pendingIntent);
        } else {
            showMemberDetails(lastAccuracy, lastBattery, lastSeenText, String.valueOf(currentLatitude), String.valueOf(currentLongitude), avatarBitmap, selectedMemberUuid);
        }
    }

    /**
     * Requests one interstitial and wires its callbacks. Dismissal and show failure both clear
     * interstitialAd and then, posted to the main looper, run the same continuation as
     * showAdThenNavigate. A successful show stamps last_ad_time. A load failure leaves
     * interstitialAd null, so later navigation runs without an ad. Any exception while starting
     * the load is logged.
     */
    public final void loadInterstitialAd(Context context) {

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "InterstitialAd");
        }

        try {
            InterstitialAd.load(
                    context,
                    getString(R.string.interstitial_ad_unit_id_details),
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            if (LogWriter.isLoggable(Log.INFO)) {
                                LogWriter.log(Log.DEBUG, "InterstitialAd loaded.");
                            }

                            interstitialAd.setFullScreenContentCallback(
                                    new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {

                                            Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (LogWriter.isLoggable(Log.INFO)) {
                                                        LogWriter.log(Log.DEBUG, "InterstitialAd dismissed.");
                                                    }

                                                    // Drop the reference so the ad is not shown twice
                                                    interstitialAd = null;
                                                    if (pendingIntent != null) {
                                                        startActivity(pendingIntent);
                                                    } else {
                                                        showMemberDetails(lastAccuracy, lastBattery, lastSeenText, String.valueOf(currentLatitude), String.valueOf(currentLongitude), avatarBitmap, selectedMemberUuid);
                                                    }
                                                }
                                            };
                                            new Handler(Looper.getMainLooper()).post(runnable);
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {

                                            new Handler(Looper.getMainLooper())
                                                    .post(
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    if (LogWriter.isLoggable(Log.INFO)) {
                                                                        LogWriter.log(
                                                                                Log.DEBUG, "InterstitialAd failed to show. " + adError.toString());
                                                                    }

                                                                    // Drop the reference so the ad is not shown twice
                                                                    interstitialAd = null;
                                                                    if (pendingIntent != null) {
                                                                        startActivity(pendingIntent);
                                                                    } else {
                                                                        showMemberDetails(lastAccuracy, lastBattery, lastSeenText, String.valueOf(currentLatitude), String.valueOf(currentLongitude), avatarBitmap, selectedMemberUuid);
                                                                    }
                                                                }
                                                            });
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {

                                            new Handler(Looper.getMainLooper())
                                                    .post(
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    long now = System.currentTimeMillis();
                                                                    Config.setLong("last_ad_time", now);

                                                                    if (LogWriter.isLoggable(Log.INFO)) {
                                                                        LogWriter.log(Log.DEBUG, "InterstitialAd showed fullscreen content.");
                                                                    }
                                                                }
                                                            });
                                        }
                                    });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {

                            if (LogWriter.isLoggable(Log.INFO)) {
                                LogWriter.log(Log.INFO, loadAdError.getMessage());
                            }
                            interstitialAd = null;
                        }
                    });
        } catch (Exception ex) {

            LogWriter.logException(ex);
        }
    }

    /**
     * Posts one SMSData to the server through HTTPTransport off the main thread and shows a toast
     * with the outcome. The Boolean result is unboxed in onPostExecute, so it must not be null.
     */
    public class SendMsg extends AsyncTask<Void, Void, Boolean> {

        public SMSData smsData = null;

        public SendMsg(SMSData smsData) {
            this.smsData = smsData;
        }

        @Override
        protected final Boolean doInBackground(Void[] params) {
            return (new HTTPTransport(activity).sendSmsData(smsData));
        }

        @Override
        protected final void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            if (result) {
                Toast.makeText(FamilyContant.appContext, R.string.toast_message_text_after_send, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(FamilyContant.appContext, R.string.toast_message_not_sent, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches location history while a progress dialog shows. On status 200 it stamps
     * previousGetLocationTime, which starts the 30-minute pause checked in onClick, and opens
     * LocationHistoryActivityNew directly without an ad. Any other code only closes the dialog.
     */
    public class GetAllLocations extends AsyncTask<Void, Void, Integer> {

        public AlertDialog progressDialog;

        @Override
        protected Integer doInBackground(Void... r) {

            int result = GetLocationWorker.fetchLocations();
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result : " + result);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (result == 200) {
                Config.setLong("previousGetLocationTime", System.currentTimeMillis());
                Intent i = new Intent(activity, LocationHistoryActivityNew.class);
                i.putExtra("MEMBER_UUID", selectedMemberUuid);
                startActivity(i);
            }

            // The dialog is touched only while the activity is still alive, since its window goes
            // away with the activity.
            if (!Helper.isActivityGone(activity)) {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog =
                    CustomProgressDialog.showProgressDialog(
                            activity, getResources().getString(R.string.remove_family));
        }
    }

    /**
     * Quick-location refresh, limited to once per 15 minutes (900,000 ms) since
     * previousApplicationLaunchTime. onPreExecute decides on the main thread: offline shows a
     * toast and skips the request, while online and past the interval sets getLocations. Example:
     * a run 10 minutes ago gives 600,000 ms, so doInBackground returns 0 and nothing is redrawn.
     * On 200 the time is stamped and markers and lists are rebuilt.
     */
    public class RefreshLocations extends AsyncTask<Void, Void, Integer> {

        public boolean getLocations = false;

        @Override
        protected Integer doInBackground(Void[] r) {
            int result;
            if (getLocations) {
                new GetQuickLocation();
                result = GetQuickLocation.sendQuickLocationRequest();
            } else {
                result = 0;
            }
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result : " + result);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (getLocations && (result == 200)) {
                Config.setLong("previousApplicationLaunchTime", System.currentTimeMillis());

                refreshMemberMarkers();
                loadMembers();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Connectivity.isConnected(activity)) {
                Toast.makeText(
                        activity, R.string.internet_not_available, Toast.LENGTH_LONG)
                        .show();
            } else {
                long previousApplicationLaunchTime = Config.getLong("previousApplicationLaunchTime");
                long interval = 15 * 60 * 1000;
                if (System.currentTimeMillis() - previousApplicationLaunchTime > (interval)) {
                    getLocations = true;
                }
            }

        }
    }

    /**
     * Registers again with the server and, on success, requests quick locations, returning the
     * last status code. The refresh icon spins while it runs if shouldAnimate is set. On 200
     * markers and lists are rebuilt, on 409 a no-data-plan dialog appears, and other codes change
     * nothing on screen.
     */
    public class RefreshMembers extends AsyncTask<Void, Void, Integer> {

        public boolean shouldAnimate = false;
        public final ObjectAnimator spinAnimator;

        public RefreshMembers(boolean shouldAnimate) {
            // Built on the calling thread from the refresh button's background, which must be a
            // RotateDrawable. Its level runs from 0 to 10000, the full drawable level range, so
            // one cycle sweeps its whole rotation.
            spinAnimator =
                    ObjectAnimator.ofInt(
                            (RotateDrawable) refreshButton
                                    .getBackground(), "level", new int[]{0, 10000});
            this.shouldAnimate = shouldAnimate;
        }

        @Override
        protected final Integer doInBackground(Void[] params) {

            // The shared register response is parsed from the stored registerResponseFP only when
            // none is held yet, before sendRegisterRequest runs.
            if (RegistrarWorker.registerResponse == null) {
                RegistrarWorker.registerResponse = new RegisterResponseNew();
                RegistrarWorker.registerResponse.parse(Config.getString2("registerResponseFP"));
            }

            int result = RegistrarWorker.sendRegisterRequest();
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "mRegistrar result : " + result);

            if (result == 200) {
                new GetQuickLocation();
                result = GetQuickLocation.sendQuickLocationRequest();
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "GetQuickLocation result : " + result);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Ending the infinite animator stops the spin at its end value rather than mid-turn.
            if (spinAnimator != null && spinAnimator.isRunning()) {
                spinAnimator.end(); // Force animation to finish
            }

            if (result == 200) {
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "RefreshMembers updateMemberLocation");
                }

                refreshMemberMarkers();
                loadMembers();
            } else if (result == 409) {
                LayoutInflater inflater = LayoutInflater.from(activity);

                View dialogView = inflater.inflate(R.layout.dialog_no_data_plan, null);

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                builder.setView(dialogView);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                TextView noDataText = dialogView.findViewById(R.id.text);
                noDataText.setText(R.string.no_data_plan);
                Button button = dialogView.findViewById(R.id.btn_add);
                button.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (shouldAnimate) {
                spinAnimator.setDuration(1000);
                spinAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                spinAnimator.start();
            }
        }
    }

    /**
     * Removes selectedMemberUuid from the current family. The owner skips authorisation; other
     * viewers need Authorize.authorize(2, false) to return 200, or -1 comes back with no delete.
     * On success, removing the own uuid also deletes the family locally, while other uuids
     * schedule registration work. The owner then goes to CreateJoinFamilyActivityNew and the
     * activity finishes; other viewers close the detail view. Failures go to
     * Helper.handleErrorCode.
     */
    public class sendDeleteMemberRequestDetail extends AsyncTask<Void, Void, Integer> {

        public AlertDialog progressDialog;

        @Override
        protected Integer doInBackground(Void... r) {
            int resultAuth;
            // check family for paid, with more than one members and with pro version
            if (isOwnerView) {
                resultAuth = 200;
            } else {
                resultAuth = net.zaldavik.android.core.Authorize.authorize(2, false);
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "resultAuth : " + resultAuth);
            }

            int result = -1;

            if (resultAuth == 200) {
                DeleteFamilyMember deleteFamilyMember =
                        new DeleteFamilyMember(selectedMemberUuid);

                result = deleteFamilyMember.deleteMember();

                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "result : " + result);
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog =
                    CustomProgressDialog.showProgressDialog(
                            activity, getResources().getString(R.string.remove_family));
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (!Helper.isActivityGone(activity)) {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            if (result == 200) {
                if (selectedMemberUuid.equals(Config.getString2("uuidFP"))) {
                    Helper.deleteFamily(Config.getFamilyId());
                } else {
                    RegistrarWorker.schedulePeriodicWork();
                }

                if (isOwnerView) {
                    Intent i = new Intent(activity, CreateJoinFamilyActivityNew.class);
                    i.putExtra(FamilyContant.tag, "splashscreen");
                    startActivity(i);

                    AnalyticsHelper.logEvent2(
                            activity, "Leave_Family", null);
                    activity.finish();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("removed_member_uuid", selectedMemberUuid);
                    AnalyticsHelper.logEvent2(
                            activity, "Remove_Member", bundle);
                    hideMemberDetails();

                }
            } else {

                Helper.handleErrorCode(result, getResources().getString(R.string.failed_to_request_server));
            }
        }

        @Override
        protected void onProgressUpdate(Void[] values) {
        }
    }

    /**
     * Variant used by showInputDialog that takes the member and family explicitly. The field
     * defaults (own uuid, current family) are assigned before the constructor body, which then
     * replaces both. Removing the own uuid skips authorisation and, on 200, deletes that family
     * locally; others are authorised first and, on 200, schedule registration work. Unlike the
     * detail variant, it does not navigate afterward.
     */
    public class sendDeleteMemberRequest extends AsyncTask<Void, Void, Integer> {

        public AlertDialog progressDialog;
        public String memberId = Config.getString2("uuidFP");
        public String familyId = Config.getFamilyId();

        public sendDeleteMemberRequest(String memberId, String familyId) {
            this.memberId = memberId;
            this.familyId = familyId;
        }

        @Override
        protected Integer doInBackground(Void... r) {
            int resultAuth;

            if (memberId.equals(Config.getString2("uuidFP"))) {
                resultAuth = 200;
            } else {
                // check family for paid, with more than one members and with pro version
                resultAuth = net.zaldavik.android.core.Authorize.authorize(2, false);

                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "resultAuth : " + resultAuth);
            }
            int result = -1;
            if (resultAuth == 200) {
                DeleteFamilyMember deleteFamilyMember =
                        new DeleteFamilyMember(memberId, familyId);

                result = deleteFamilyMember.deleteMember();

                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "result : " + result);
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog =
                    CustomProgressDialog.showProgressDialog(
                            activity, getResources().getString(R.string.remove_family));
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (result == 200) {
                if (memberId.equals(Config.getString2("uuidFP"))) {
                    Helper.deleteFamily(familyId);
                } else {
                    RegistrarWorker.schedulePeriodicWork();
                }
            } else {
                Helper.handleErrorCode(result, getResources().getString(R.string.failed_to_request_server));
            }

            if (!Helper.isActivityGone(activity)) {
                if ((progressDialog != null) && (progressDialog.isShowing())) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void[] values) {
        }
    }

    /**
     * Turns a latitude and longitude into display text. It first looks in the ADDRESS table for an
     * exact match on both strings. On a miss, with a connectivity listener and a connection, it
     * asks Geocoder for one result, joins up to three address lines with newlines and caches the
     * text in ADDRESS. Offline, on a geocoder IOException or with no result, it gives the offline
     * text; with no listener the text stays empty.
     */
    public class CityAsyncTask extends AsyncTask<String, Void, String> {

        public final TextView addressView;
        public final String latitude;
        public final String longitude;

        public CityAsyncTask(TextView addressView, String latitude, String longitude) {

            this.addressView = addressView;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected String doInBackground(String[] strings) {
            StringBuilder mAddress = new StringBuilder();
            String address = null;
            if (this.latitude == null && this.longitude == null) {
                address = FamilyContant.appContext.getResources().getString(R.string.geocoder_offline_text);
                return address;
            }

            String[] columns = new String[]{"_address"};
            String selection = "_longitude = ?" + " AND " + "_latitude = ?";
            // Cache keys are the exact text, so "12.5" and "12.50" are separate entries.
            String[] selectionArgs = new String[]{this.longitude, this.latitude};
            String sortOrder = "_address";

            Cursor cursor = database.query("ADDRESS", columns, selection, selectionArgs, sortOrder);

            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.DEBUG, "getAddressFromDatabase :: " + cursor);

            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("_address");
                address = cursor.getString(index);
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }

            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.DEBUG, "CityAsyncTask:: " + address);

            if (address == null) {
                address = "";
                if (CallService.connectivityListener != null) {
                    if (Connectivity.isConnected(FamilyContant.appContext)) {
                        Geocoder geocoder = new Geocoder(FamilyContant.appContext, Locale.getDefault());
                        List<Address> addresses = null;
                        try {
                            addresses =
                                    geocoder.getFromLocation(
                                            Double.valueOf(this.latitude), Double.valueOf(this.longitude), 1);
                        } catch (IOException exception) {
                            LogWriter.logException(exception);
                            address =
                                    FamilyContant.appContext.getResources().getString(R.string.geocoder_offline_text);
                        }
                        if (addresses != null) {
                            if (addresses.size() > 0) {
                                Address address2 = addresses.get(0);
                                // Missing lines are skipped, so lines one and three with no second
                                // line join as the first line, a newline, then the third.
                                String addr1 = address2.getAddressLine(0);
                                String addr2 = address2.getAddressLine(1);
                                String addr3 = address2.getAddressLine(2);

                                if (addr1 != null) {
                                    mAddress.append(addr1);
                                }

                                if (addr2 != null) {
                                    mAddress.append("\n").append(addr2);
                                }

                                if (addr3 != null) {
                                    mAddress.append("\n").append(addr3);
                                }

                                address = mAddress.toString();

                                if (LogWriter.isLoggable(Log.INFO))
                                    LogWriter.log(Log.DEBUG, "CityAsyncTask:: saveAddressToDatabase ");

                                ContentValues newData = new ContentValues();
                                newData.put("_longitude", this.longitude);
                                newData.put("_latitude", this.latitude);
                                newData.put("_address", address);
                                newData.put("_time", System.currentTimeMillis());

                                database.insertOrThrow("ADDRESS", newData);

                            } else {
                                address = FamilyContant.appContext.getResources().getString(R.string.geocoder_offline_text);
                            }
                        }
                    } else {
                        address = FamilyContant.appContext.getResources().getString(R.string.geocoder_offline_text);
                    }
                }
            }

            return address;
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            addressView.setText(address);
        }
    }

    public static class CustomItemAnimator extends DefaultItemAnimator {
        /**
         * The constructor is private, so only HomeFragment creates the animator, as loadMembers
         * does for the vertical list.
         */
        private CustomItemAnimator() {
        }

        /**
         * Besides the fade started here, super.animateAdd queues DefaultItemAnimator's own add
         * animation for the holder. Returning true tells RecyclerView there are pending animations
         * to run.
         */
        @Override
        public final boolean animateAdd(RecyclerView.ViewHolder holder) {
            // Start fully transparent
            holder.itemView.setAlpha(0f);

            // Fade in over 300 milliseconds
            ValueAnimator alphaAnimator = ObjectAnimator.ofFloat(holder.itemView, "alpha", 0f, 1f);
            alphaAnimator.setDuration(300);
            alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            alphaAnimator.start();

            super.animateAdd(holder);
            return true;
        }
    }
}
