/*
 * Drives the main family map screen: it loads the current family's members and their last stored
 * locations, draws them as map markers and as a scrollable row of photo tiles, and keeps the
 * drawer badges, the family switcher and the setup reminder in step with the stored data. onCreate
 * wires the views, the map, ads, sharing and the location-settings prompt. onMapReady, onResume
 * and the permission callbacks all lead into refreshMapView, which runs updateMemberLocation
 * before updateMemberList, because the tile clicks look up markers that the first call stores in
 * memberMarkers. A marker click records selectedMemberId and destLat/destLng, which the floating
 * buttons later use for directions, location, check-in and message requests. Network work runs in
 * AsyncTask subclasses whose onPostExecute redraws the same views, and a Handler published through
 * SmsBroadcastReceiver while resumed triggers the same refresh or opens a member-removal dialog.
 */
package net.zaldavik.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.zaldavik.android.billingV3.BillingManager;
import net.zaldavik.android.com.monitor.core.HTTPTransport;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.DeleteFamilyMember;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetLocations;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.core.GetQuickLocation;
import net.zaldavik.android.core.ZaldaVikRegistrar;
import net.zaldavik.android.monitor.ZaldavikStartup;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.core.listener.GPSListener;
import net.zaldavik.android.monitor.core.listener.NetworkConnectivityListener;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.msg.ui.AbMenu;
import net.zaldavik.android.msg.ui.AbMenuAdapter;
import net.zaldavik.android.msg.ui.AppRater;
import net.zaldavik.android.msg.ui.MessengerConversationActivity;
import net.zaldavik.android.protocol.FusedLocationManager;
import net.zaldavik.android.protocol.Location;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.PermissionManager;
import net.zaldavik.android.util.RoundedImageView;
import net.zaldavik.android.util.SelectableRoundedImageView;

/**
 * Activity that is also the map's marker, info-window and map-click listener, the single click
 * listener for its buttons and drawer header views, and the action bar list-navigation callback
 * that switches the active family.
 */
public class FamilyViewActivity extends BaseAppCompatActivity implements GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, View.OnClickListener,
        ActionBar.OnNavigationListener {

    /**
     * Static flag set to true in onResume and to false in onPause and onStop. showSetupDialog
     * returns without showing anything unless it is true.
     */
    public static boolean resumed;
    /**
     * Static flag read by several methods: when true, onResume opens the drawer, the setup badge
     * count is forced to zero, and onCreate skips both the initial member refresh and the
     * location-settings prompt.
     */
    public static boolean isUserEnterFirstTime;
    /**
     * Static list that onCreate empties before adding the new activity, so it holds at most this
     * one instance. onDestroy sets it back to null.
     */
    public static Vector activeInstances;
    /**
     * Static guard that lets the location-settings check in onCreate run once per visible period.
     * The completion listener sets it and onStop clears it.
     */
    public static boolean locationSettingsShown;
    /**
     * Panel that hidePanel slides away. Back presses, map taps, family switches and the member
     * action buttons hide it whenever it is visible.
     */
    public FrameLayout slidePanel;
    /**
     * Destination for the directions button, copied from the position of the last clicked marker.
     */
    public double destLat;
    public double destLng;
    /**
     * Member uuid of the last clicked marker. The location-request, check-in and message buttons
     * address this member, and it stays null until a marker is clicked.
     */
    public String selectedMemberId;
    public SelectableRoundedImageView profileImage;
    public TextView memberNameView;
    public TextView familyNameView;
    public ImageView menuToggleIcon;
    /**
     * Navigation drawer menu. Family items live in one group whose menu item ids equal the numeric
     * family ids, and both the badge loop and the family switch rely on that mapping.
     */
    public Menu navMenu;
    public FloatingActionsMenu fabMenu;
    // banner
    public AdView adView;
    /**
     * Branch content object built in onCreate. shareApp dereferences it, so sharing only works
     * after onCreate has run.
     */
    public BranchUniversalObject branchObject;
    // google map
    public GoogleMap map;
    /**
     * Horizontal scroller around memberListLayout. The two arrow views jump it fully left or fully
     * right.
     */
    public HorizontalScrollView memberScroll;
    public LocationManager locationManager;
    /**
     * Last known coordinates of this device, filled by updateLastKnownLocation. They stay 0.0
     * until either a network fix or a stored own location is found.
     */
    public double currentLat;
    public double currentLng;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    // member list
    public LinearLayout memberListLayout;
    /**
     * Refresh item whose action view is swapped for a progress view while RefreshMembers runs.
     * That task's onPostExecute restores it.
     */
    public MenuItem refreshMenuItem;
    /**
     * Resources taken from the application context when the activity is constructed, so dialogs
     * and tasks can read strings through this field.
     */
    public final Resources appResources = FamilyContant.appContext.getResources();
    /**
     * Created lazily by initializeFusedLocationManager and reused on later calls. onActivityResult
     * starts updates only when it already exists.
     */
    public FusedLocationManager fusedLocationManager = null;
    /**
     * Set by the map-ready callback. Until then map is null, so every map call in this class is
     * guarded by this flag.
     */
    public boolean isMapReady = false;
    // member information location
    public HashMap memberMarkers = null;
    /**
     * Set to TRUE in onCreate so that the first marker pass centres the camera on this device's
     * stored location exactly once. updateMemberLocation clears it afterwards.
     */
    public Boolean firstCameraMove = Boolean.FALSE;
    /**
     * True when updateMemberList counted at least one pending setup step. It controls whether the
     * setup item shows while the drawer is collapsed.
     */
    public boolean showSetup = false;
    /**
     * Drawer state: true while the first menu group is shown and the family and extra groups are
     * hidden. toggleMenu flips it.
     */
    public boolean menuCollapsed = true;
    /**
     * Runs refresh and removal requests on the UI thread. onResume publishes it as
     * SmsBroadcastReceiver.handler, and onPause and onStop withdraw it again.
     */
    public Handler uiHandler = new Handler()
    {
        @Override
        public final void handleMessage(Message message)
        {
            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.INFO, "BlockedSMSLogListView: Handler Msg: " + message.what);

            FamilyViewActivity activity = FamilyViewActivity.this;
            switch (message.what)
            {
                // register request finished
                case 1:
                {
                    // The family menu is rebuilt first, so the badge loop in updateMemberList
                    // writes to the fresh family items rather than to items that are about to be
                    // removed.
                    activity.updateFamilyMenu();
                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "mHandler REGISTER_REQUEST updateMemberLocation");
                    activity.updateMemberLocation();
                    // updateMemberList only appends tiles, so the old row must be cleared first or
                    // every refresh would duplicate it.
                    activity.memberListLayout.removeAllViews();
                    activity.updateMemberList();
                    break;
                }

                // quick location updated
                case 7:
                {
                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "mHandler UPDATE_QUICK_LOCATION");
                    // Same redraw as the registration case, but without rebuilding the family
                    // menu.
                    activity.updateMemberLocation();
                    activity.memberListLayout.removeAllViews();
                    activity.updateMemberList();
                    break;
                }

                // leave family
                case 3:
                {
                    // The member uuid travels in obj and the numeric family id in arg1. The id is
                    // turned back into a string for the database lookup and the delete request.
                    String uuid = (String) message.obj;
                    String familyId = String.valueOf(message.arg1);
                    // Field 0 of the family record supplies the name that appears in the dialog
                    // title.
                    String familyName = DatabaseInterface.getFamilyField(0, String.valueOf(familyId));
                    if (LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.INFO, "memberIDLeave : " + uuid + " , FamilyId : " + familyId + " , familyName : " + familyName);

                    String title = "Leave From '" + familyName + "'";
                    String msg = activity.appResources.getString(2131951882);
                    String btn = activity.appResources.getString(2131952043);

                    // Leaving and removing share one confirmation dialog. Whether a PIN field
                    // appears depends on whether uuid is this device's own.
                    showPasswordConfirmDialog(activity, title, msg, btn, uuid, familyId);
                    break;
                }

                // remove family member
                case 4:
                {
                    String uuid = (String) message.obj;
                    String familyId = String.valueOf(message.arg1);
                    if (LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.INFO, "memberIDRemove : " + uuid + " , FamilyId : " + familyId);

                    String title = activity.appResources.getString(2131952361);
                    String msg;
                    // Admin mode changes only the message text here. The dialog itself also omits
                    // the PIN field in admin mode.
                    if (CommonSettingsActivity.isAdminMode())
                        msg = activity.appResources.getString(2131952363);
                    else
                        msg = activity.appResources.getString(2131952362);
                    String btn = activity.appResources.getString(2131952360);
                    showPasswordConfirmDialog(activity, title, msg, btn, uuid, familyId);
                    break;
                }
            }
        }
    };
    public boolean permissionGranted = false;

    /**
     * Linear scan over the uuid-to-marker map. Returns the first key whose marker equals the given
     * one, or null when no entry matches.
     */
    public static String getUuidForMarker(HashMap map, Marker marker){
        for(Object o : map.entrySet()){
            Map.Entry entry = (Map.Entry) o;
            if(marker.equals(entry.getValue()))
                return (String) entry.getKey();
        }
        return null;
    }

    /**
     * Returns a new bitmap the size of the source, clipped to a rounded rectangle and outlined in
     * color. Corner radius and border are given in dp and converted with the display density: at
     * density 2.0, cornerRadius 25 becomes 50 px corners and borderDp 2 becomes a 4 px stroke. The
     * white fill only marks the shape and never shows in the result.
     */
    public static Bitmap roundBitmapWithBorder(Bitmap bitmap, int color, int cornerRadius, int borderDp, Context context){

        Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        DisplayMetrics metrics=context.getResources().getDisplayMetrics();
        int borderPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderDp, metrics);
        int cornerPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerRadius, metrics);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        c.drawARGB(0, 0, 0, 0);
        c.drawRoundRect(rectF, cornerPixels, cornerPixels, paint);
        // SRC_IN draws source pixels only where the canvas already has alpha, that is, inside the
        // white rounded rectangle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(bitmap, rect, rect, paint);
        // SRC_IN is still set, so the border colour only lands on pixels inside the shape. Because
        // a stroke is centred on its path, about half of its width falls outside the bitmap and is
        // cut off.
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderPixels);
        c.drawRoundRect(rectF, cornerPixels, cornerPixels, paint);

        return  b;
    }

    /**
     * Describes how long ago a millisecond timestamp was, in the largest whole unit: days,
     * otherwise hours, otherwise minutes, otherwise a fixed string. For example, a diff of
     * 5,400,000 ms gives 0 days, a remainder of 5,400,000 and 1 hour, so the result is the number
     * 1 plus the hour word. A diff of 30,000 ms gives 0 minutes and the fixed string. compact
     * chooses between two variants of each unit word. A future timestamp makes every part zero or
     * negative and also ends in the fixed string.
     */
    public static String formatTimeAgo(long timeAgo, boolean compact) {
        long diff = System.currentTimeMillis() - timeAgo;
        int days = (int)(diff / 86400000L);
        long remainder = diff - 86400000 * days;
        int hours = (int)(remainder / 3600000L);
        int minutes = (int)(remainder - 3600000 * hours) / 60000;
        String timeStr;
        if(days > 0)
            timeStr = days+" "+(compact?FamilyContant.appContext.getResources().getString(2131951853):FamilyContant.appContext.getResources().getString(2131951854));
        else if(hours > 0)
            timeStr = hours+" "+(compact?FamilyContant.appContext.getResources().getString(2131951999):FamilyContant.appContext.getResources().getString(2131952000));
        else if(minutes > 0)
            timeStr = minutes+" "+(compact?FamilyContant.appContext.getResources().getString(2131952135):FamilyContant.appContext.getResources().getString(2131952136));
        else timeStr = FamilyContant.appContext.getResources().getString(2131952240);

        return timeStr;
    }

    /**
     * Fills an info layout with a member's name, the age of the fix, accuracy and battery. A null
     * location leaves the view untouched. l.time must be a millisecond timestamp string and
     * l.accuracy a number. Accuracy is truncated, so 12.8 shows as 12 in place of the xxxxxx
     * placeholder.
     */
    public static void fillLocationInfo(FamilyViewActivity context, View infoView, String memberName, Location l){
        if(l == null) return;

        ((TextView)infoView.findViewById(2131362459)).setText(memberName);
        TextView accuracyText = (TextView)infoView.findViewById(2131362456);
        TextView batteryText = (TextView)infoView.findViewById(2131362457);
        TextView time = (TextView) infoView.findViewById(2131362460);
        ImageView batteryImage = (ImageView) infoView.findViewById(2131362458);
        String accuracy = l.accuracy;
        String battery = l.battery;
        String isCharging = l.isCharging;

        time.setText(formatTimeAgo(Long.parseLong(l.time), false));
        String strAccuracy = String.valueOf(Double.valueOf(accuracy).intValue());
        accuracyText.setText(context.getString(2131951717).replace("xxxxxx", strAccuracy));
        batteryText.setText(battery+"%");

        // Charging is signalled by the string "1". The charging label then replaces the plain
        // percentage set just above.
        if(isCharging.equals("1"))
            batteryText.setText(battery+"% ("+context.getString(2131951798)+")");

        // An empty or non-numeric battery value is passed to the icon lookup as 101, which lies
        // outside the 0 to 100 percentage range.
        int batteryPercent;
        if (!TextUtils.isEmpty(battery)) {
            try {
                batteryPercent = Integer.parseInt(battery);
            } catch (Exception e) {
                batteryPercent = 101;
            }
        } else {
            batteryPercent = 101;
        }
        batteryImage.setImageResource(Helper.getBatteryIconResource(batteryPercent, isCharging));
    }

    /**
     * Confirmation dialog that deletes uuid from the current family. The negative button is the
     * one that starts sendDeleteMemberRequest, and the positive button only closes the dialog. The
     * title is also logged together with the uuid.
     */
    public static void showConfirmDialog(final FamilyViewActivity context, final String uuid, final String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton(context.getString(2131951878), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, title + " : " + uuid);
                context.new sendDeleteMemberRequest(uuid, Config.getCurrentFamilyId()).execute();
            }
        });
        builder.setPositiveButton(context.getString(2131952250), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirmation dialog for leaving a family or removing a member. The inflated view holding the
     * PIN field is attached only when uuid belongs to another member and admin mode is off.
     * Otherwise the dialog shows just the message. In that same case the positive button stores
     * the typed PIN under adminpassword, and in every case it then starts sendDeleteMemberRequest
     * for familyId. Cancel only closes the dialog.
     */
    public static void showPasswordConfirmDialog(final FamilyViewActivity context, String title, String message, String positiveBtnTxt, final String uuid, final String familyId){
        View mView = LayoutInflater.from(context).inflate(2131558652, null);
        AlertDialog.Builder passwordConfirm = new AlertDialog.Builder(context);
        passwordConfirm.setTitle(title);
        final EditText pinText = (EditText) mView.findViewById(2131362678);
        // other members can only be removed by entering the PIN, unless this user is the admin
        if(!uuid.equals(Config.getString("uuidFP")) && !CommonSettingsActivity.isAdminMode()) {
            passwordConfirm.setView(mView);
            pinText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        passwordConfirm.setCancelable(false);
        passwordConfirm.setMessage(message);
        passwordConfirm.setIcon(2131231058);
        passwordConfirm.setPositiveButton(positiveBtnTxt,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (LogWriter.isLoggable(Log.DEBUG))
                            LogWriter.log(Log.DEBUG, "remove member, pin entered : " + (pinText.getText().length() > 0));
                        // the typed PIN is what the delete request authorizes with
                        if(!uuid.equals(Config.getString("uuidFP")) && !CommonSettingsActivity.isAdminMode())
                            Config.setString("adminpassword", pinText.getText().toString());
                        context.new sendDeleteMemberRequest(uuid, familyId).execute();
                    }
                });
        passwordConfirm.setNegativeButton(context.appResources.getString(2131951791),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        passwordConfirm.create().show();
    }

    /**
     * Slides the panel left by its own measured width over 500 ms, then hides it and resets the
     * translation so a later show starts from 0. At interpolated time 0.5, a panel 300 px wide
     * sits at -150 px. The width is read once before the animation starts, so a panel that was
     * never measured moves by 0 and is simply hidden at the end.
     */
    public static void hidePanel(final FrameLayout hiddenPanel){
        final int distance = hiddenPanel.getMeasuredWidth();

        // slides the panel out to the left and hides it at the end
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    hiddenPanel.setVisibility(View.GONE);
                    hiddenPanel.setTranslationX(0);
                } else {
                    hiddenPanel.setTranslationX(-distance * interpolatedTime);
                }
            }
        };
        anim.setDuration(500L);

        hiddenPanel.startAnimation(anim);
    }

    /**
     * Renders a view that is not attached to any window into a bitmap, which is used here as a
     * marker icon. context must be an Activity, because its window supplies the display size. The
     * raw pixel counts passed to measure carry no mode bits, so MeasureSpec reads them as
     * UNSPECIFIED and the view takes its natural size. The bitmap is then created at that measured
     * size.
     */
    public static Bitmap viewToBitmap(Context context, View view) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(dm.widthPixels, dm.heightPixels);
        // Layout must happen before draw. Children are positioned inside the full display area.
        view.layout(0, 0, dm.widthPixels, dm.heightPixels);
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Refreshes currentLat and currentLng. It first tries the network provider's last known fix,
     * when the provider is on and permission is held, and falls back to this device's last stored
     * location if no fix was found. Without permission it asks for it with request code 6, and
     * onRequestPermissionsResult calls this method again once permission is granted. If neither
     * source yields a value, the previous coordinates are kept.
     */
    public final void updateLastKnownLocation()
    {
        android.location.Location lastLocation = null;
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if(PermissionManager.hasLocationPermission(this)) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocation != null) {
                    currentLat = lastLocation.getLatitude();
                    currentLng = lastLocation.getLongitude();
                    float accuracy = lastLocation.getAccuracy();
                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "NETWORK_PROVIDER currlat : " + currentLat + ", currlong : " + currentLng + ", accuracy : " + accuracy);
                }
            }
            else
                PermissionManager.requestLocationPermission(this, 6);
        }

        // Also reached whenever the network provider is off, because lastLocation stays null in
        // that case.
        if(lastLocation == null && GetLocations.findLastLocation(Config.getString("uuidFP")) != null){
            Location l = GetLocations.findLastLocation(Config.getString("uuidFP"));
            currentLat = Double.valueOf(l.latitude);
            currentLng = Double.valueOf(l.longitude);
            float accuracy = Float.valueOf(l.accuracy);
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "GetLocations currlat : " + currentLat + ", currlong : " + currentLng + ", accuracy : " + accuracy);
        }
    }

    /**
     * Starts fused location updates after a settings check. Without permission it only requests
     * permission. With permission it creates the manager once, with listeners that start updates
     * whether or not a settings dialog was involved, and runs the settings check on every call.
     */
    public final void initializeFusedLocationManager()
    {
        if (!PermissionManager.hasLocationPermission(this))
        {
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "FusedLocationManager : initializeFusedLocationManager not permitted");
            PermissionManager.requestLocationPermission(this, 7);
        }
        else{
            if(fusedLocationManager == null) {
                // Both callbacks start updates, so the path through a settings dialog and the
                // direct path end in the same place.
                fusedLocationManager = new FusedLocationManager(this, 1000L,
                        new FusedLocationManager.FusedLocationListener() {
                            @Override
                            public void onSuccess(GoogleApiClient mGoogleApiClient, Object object) {
                                fusedLocationManager.startLocationUpdates();
                            }

                            @Override
                            public void onSuccessWithoutDialog(GoogleApiClient mGoogleApiClient, Object object) {
                                fusedLocationManager.startLocationUpdates();
                            }
                        });
            }
            fusedLocationManager.checkLocationSettings2();
        }
    }

    /**
     * Opens the Branch share sheet for branchObject with the given title and message, and tags the
     * link with the sharing feature. The preferred channels are appended to the style's own list
     * in the order listed. The listener methods are empty, so the outcome of a share is not acted
     * on here.
     */
    public final void shareApp(String title, String message){
        LinkProperties lp = new LinkProperties();
        lp.setFeature("sharing");

        ShareSheetStyle txtStyle = new ShareSheetStyle(this, title, message);
        txtStyle.setSharingTitle(getResources().getString(2131952422));
        txtStyle.setAsFullWidthStyle(true);
        txtStyle.setCopyUrlStyle(getResources().getDrawable(android.R.drawable.ic_menu_send), "Copy link", "Link added to clipboard!");
        txtStyle.setMoreOptionStyle(getResources().getDrawable(android.R.drawable.ic_menu_search), "Show more");
        ArrayList preferredOptions = txtStyle.getPreferredOptions();
        preferredOptions.add(SharingHelper.SHARE_WITH.FACEBOOK);
        preferredOptions.add(SharingHelper.SHARE_WITH.WHATS_APP);
        preferredOptions.add(SharingHelper.SHARE_WITH.EMAIL);
        preferredOptions.add(SharingHelper.SHARE_WITH.MESSAGE);
        preferredOptions.add(SharingHelper.SHARE_WITH.TWITTER);

        branchObject.showShareSheet(this, lp, txtStyle,
                new Branch.BranchLinkShareListener() {
                    @Override
                    public void onShareLinkDialogLaunched() {
                    }

                    @Override
                    public void onShareLinkDialogDismissed() {
                    }

                    @Override
                    public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {
                    }

                    @Override
                    public void onChannelSelected(String channelName) {
                    }
                });

    }

    /**
     * Rebuilds the horizontal row of member tiles for the current family, then the drawer badges.
     * Callers clear memberListLayout first, because tiles are only appended. The own member goes
     * first, and if its last stored location is older than the GPS interval, the shared GPS
     * listener is started. Each tile shows a rounded photo, faded when the member has no location
     * in the last 24 hours. Tapping a tile centres the map on that member and opens its marker,
     * which requires updateMemberLocation to have filled memberMarkers beforehand.
     */
    public final void updateMemberList()
    {
        // Cut-off for the fading check: exactly 24 hours before now.
        long timeLimit = System.currentTimeMillis() - 86400000L;
        ArrayList members = GetFamilyMembers.getMemberList(Config.getCurrentFamilyId());
        ArrayList sortedMember = new ArrayList();

        if (members!=null && members.size() > 0)
        {
            for (int j = 0; j < members.size(); j++)
            {
                if (LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.DEBUG, "rMember Name, UuID, clientVersion : " + ((Member)members.get(j)).name + ", " + ((Member)members.get(j)).uuid + ", " + ((Member)members.get(j)).clientVersion);
                if(((Member)members.get(j)).uuid.equals(Config.getString("uuidFP"))){
                    // The own last-seen time as a millisecond count, which is compared below
                    // against the configured GPS interval.
                    long strLastLocationTimeMilli = Long.parseLong(GetLocations.formatLastSeenTime(Config.getString("uuidFP"), "millisecond"));
                    // The stored interval is scaled by 1000 so it can be compared with millisecond
                    // ages. For example, 300 becomes 300,000 ms, so an own fix that is 6 minutes
                    // old starts a new GPS fix.
                    long interval = DatabaseInterface.getMinimumInterval("gpsinterval") * 1000;
                    long diffTime = System.currentTimeMillis()-strLastLocationTimeMilli;
                    if(LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.DEBUG, "LastLocationTime : "+strLastLocationTimeMilli+" , interval : "+interval+" , diff : "+diffTime+" , condition : "+(diffTime >= interval));
                    // own location is outdated, request a new GPS fix
                    if(diffTime >= interval) {
                        if(LogWriter.isLoggable(Log.INFO))
                            LogWriter.log(Log.DEBUG, "LastLocationTime : CallService.mGPSListener : "+CallService.mGPSListener);
                        // One GPS listener is shared through CallService. It is created only when
                        // none exists yet.
                        if(CallService.mGPSListener == null) {
                            CallService.mGPSListener = new GPSListener();
                        }
                        CallService.mGPSListener.startListening();
                        CallService.listeners.add(CallService.mGPSListener);
                    }
                    // The own member is inserted at index 0, ahead of any members already added.
                    sortedMember.add(0, ((Member)members.get(j)));
                }
                else
                    sortedMember.add(((Member)members.get(j)));
            }

        }

        if(sortedMember.size() > 0) {
            long strLastLocationTimeMilli = 0L;
            for(int i = 0; i< sortedMember.size(); i++) {
                String rMemberId = ((Member) sortedMember.get(i)).uuid;
                String memberName = ((Member) sortedMember.get(i)).name;
                memberName = memberName.trim();
                // The label is the first word of the trimmed name, cut to 7 characters:
                // "Grandmother Home" becomes "Grandmo".
                String[] strArr = memberName.split(" ");
                String strLastLocation = strArr[0].substring(0, Math.min(strArr[0].length(), 7));

                // registered member does not have location yet
                Location l = GetLocations.findLastLocationDetails(rMemberId);
                if(l != null) {
                    String strLastLocationTime = l.time;
                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "strLastLocationTimeMilli : " + strLastLocationTime);
                    // This variable is declared outside the loop, so it holds this member's time
                    // only when l is non-null. The fading check below tests l first for that
                    // reason.
                    strLastLocationTimeMilli = Long.valueOf(strLastLocationTime);
                }

                Bitmap mLocationImg = GetFamilyMembers.getMemberPhoto(rMemberId, Config.getCurrentFamilyId());

                try {
                    // Scales the photo to a 50 dp square. If scaling throws, the original photo is
                    // used unchanged.
                    mLocationImg = Bitmap.createScaledBitmap(mLocationImg, Helper.dpToPx(50), Helper.dpToPx(50), true);
                } catch (Exception localException1) {
                    LogWriter.writeStack(localException1);
                }

                // fade members without a location in the last 24 hours
                if(l == null || strLastLocationTimeMilli < timeLimit) {
                    // Copies the photo onto a new transparent bitmap through a paint with an alpha
                    // set, producing the faded version.
                    Bitmap workingBitmap = Bitmap.createBitmap(mLocationImg.getWidth(), mLocationImg.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas1 = new Canvas(workingBitmap);
                    canvas1.drawARGB(0, 0, 0, 0);
                    Paint pnt = new Paint();
                    pnt.setAlpha(350);
                    canvas1.drawBitmap(mLocationImg, 0.0F, 0.0F, pnt);
                    mLocationImg = workingBitmap;

                }

                // Rounds the tile photo with 25 dp corners and a 2 dp white border.
                Bitmap borderedImg = roundBitmapWithBorder(mLocationImg, Color.WHITE, 25, 2, this);

                LinearLayout ll = new LinearLayout(this);
                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ll.setGravity(Gravity.CENTER);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setPadding(5, 10, 5, 0);
                // The last tile gets extra right padding, so it does not sit flush against the end
                // of the scroll area.
                if(i==sortedMember.size()-1)
                    ll.setPadding(5, 10, 20, 0);
                ll.setLayoutParams(mParams);

                RoundedImageView locationImg = new RoundedImageView(this);
                locationImg.setImageBitmap(borderedImg);
                locationImg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ll.addView(locationImg);

                TextView memberNameTV = new TextView(this);
                memberNameTV.setText(strLastLocation);
                memberNameTV.setMaxLines(1);
                memberNameTV.setTextSize(12.0F);
                memberNameTV.setTextColor(Color.BLACK);
                memberNameTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ll.addView(memberNameTV);

                memberListLayout.addView(ll);

                // Final copies for the click listener. A member without a location gets a tile
                // that ignores taps.
                final Location finalL = l;
                final String finalrMemberId = rMemberId;
                locationImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses zoom 13.5, the same level as the first camera move in
                        // updateMemberLocation. The marker can be missing when the member fell
                        // beyond the member limit or the map was not ready when the markers were
                        // built.
                        if (finalL != null && isMapReady) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(finalL.latitude), Double.parseDouble(finalL.longitude)), 13.5F));
                            Marker marker = (Marker) memberMarkers.get(finalrMemberId);
                            if (marker != null)
                                marker.showInfoWindow();
                        }
                    }
                });
            }

            ImageView rightArrow = (ImageView) findViewById(2131362601);

            // The arrow shows only when there are more than three tiles. It is tinted with the
            // theme colour, prefixed with FF so it is fully opaque.
            if (sortedMember.size() > 3)
            {
                rightArrow.setVisibility(View.VISIBLE);
                int themeId = CommonSettingsActivity.getIntPref(this, 301, "key_app_theme");
                Drawable d = AppCompatResources.getDrawable(this, 2131231085);
                d.setColorFilter(Color.parseColor("#FF".concat(BaseAppCompatActivity.getHexColor(themeId))), PorterDuff.Mode.SRC_ATOP);
                rightArrow.setImageDrawable(d);
            }
            else
            {
                rightArrow.setVisibility(View.INVISIBLE);
            }

        }

        int count;
        // Counts pending setup steps, up to three: no places, an incomplete profile, and a contact
        // preference that is empty or equal to a default string. For example, no places plus an
        // incomplete profile gives 2. On first entry the count is forced to 0.
        if(!isUserEnterFirstTime){
            count = !Helper.hasPlaces() ? 1 : 0;
            if(!Helper.isProfileComplete())
                count++;
            if(CommonSettingsActivity.getStringPref(this, "key_contact", "").isEmpty() || CommonSettingsActivity.getStringPref(this, "key_contact", "").equals(getString(2131952221)))
                count++;
        }
        else
            count = 0;
        showSetup = count != 0;

        if(showSetup) {
            // The setup badge is written only when at least one step is pending.
            setBadgeCount(2131362508, count);
        }

        if(LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "showSetup : " + showSetup+", count : "+count);

        // Sets badges per family. Each family item, found by the family id used as its menu item
        // id, shows unread places plus the other counts. The current family also fills the
        // separate places and others items.
        for(String familyId : (ArrayList<String>) DatabaseInterface.getFamilyList(1)) {
            int id = Integer.parseInt(familyId);
            int places = DatabaseInterface.getGeofenceUnreadCount(familyId);
            int others = DatabaseInterface.getCheckinCount(familyId) + DatabaseInterface.getHistoryCount(familyId)
                    + DatabaseInterface.getPanicCount(familyId) + DatabaseInterface.getMessageCount(Config.getCurrentFamilyId());

            if(familyId.equalsIgnoreCase(Config.getCurrentFamilyId())) {
                setBadgeCount(2131362518, places);
                setBadgeCount(2131362507, others);
            }

            setBadgeCount(id, places+others);
        }

        // While the drawer is expanded, the setup item's visibility is left to toggleMenu.
        if(menuCollapsed) {
            navMenu.findItem(2131362508).setVisible(showSetup);
        }
    }

    /**
     * Queues a request keyword such as locationrequest or checkinrequest for selectedMemberId
     * through SendMsg, tagged with the stored family id. SendMsg reads attachment to choose the
     * success toast.
     */
    public final void sendSmsRequest(String request)
    {
        SMSData data = new SMSData(System.currentTimeMillis(), "", 1);
        data.status = 3;
        data.contact = selectedMemberId;
        data.type = 3;
        data.attachment = request;
        data.configKey = Config.getString("familyid");
        new SendMsg(data).execute();
    }

    /**
     * Writes a count into a drawer item's action view, which must be a TextView. Counts from 1 to
     * 99 show as the number, 100 or more as 99+, and zero or below clear the text. A missing menu,
     * item or action view makes the call do nothing.
     */
    public final void setBadgeCount(int itemId, int count)
    {
        if (navMenu != null && navMenu.findItem(itemId) != null) {
            TextView actionView = (TextView) navMenu.findItem(itemId).getActionView();
            if (actionView != null) {
                if (count > 0) {
                    if (count < 100)
                        actionView.setText(String.valueOf(count));
                    else
                        actionView.setText("99+");
                } else {
                    actionView.setText(null);
                }
            }
        }
    }

    /**
     * Replaces the drawer's family group with one item per family, and feeds the same list plus a
     * create-family entry to the action bar list navigation. familyNames and familyIds are read as
     * parallel lists by index. The item whose name matches the stored family name is checked, and
     * the group stays hidden while the drawer is collapsed.
     */
    public final void updateFamilyMenu()
    {
        Bitmap familyIcon = Bitmap.createScaledBitmap(Helper.getDrawableBitmap(2131231100), Helper.dpToPx(30), Helper.dpToPx(30), true);
        BitmapDrawable familyDrawable = new BitmapDrawable(getResources(), familyIcon);
        ArrayList familyNames = DatabaseInterface.getFamilyList(0);
        ArrayList familyIds = DatabaseInterface.getFamilyList(1);
        ArrayList menuItems = new ArrayList();
        navMenu.removeGroup(2131362191);
        for (int i = 0; i < familyNames.size(); i++) {
            String familyName = (String) familyNames.get(i);
            int id;
            try {
                // Menu item ids are the numeric family ids. An id that cannot be parsed falls back
                // to the list index.
                id = Integer.parseInt((String) familyIds.get(i));
            } catch (Exception e) {
                LogWriter.writeStack(e);
                id = i;
            }
            menuItems.add(new AbMenu(familyIcon, familyName, id));
            navMenu.add(2131362191, id, i, familyName).setCheckable(false).setActionView(2131558639).setIcon(familyDrawable);
            if (familyName.equals(Config.getString("familyname")))
                navMenu.findItem(id).setCheckable(true).setChecked(true);
            if (menuCollapsed)
                navMenu.setGroupVisible(2131362191, false);
        }
        // last entry creates a new family
        menuItems.add(new AbMenu(Helper.getDrawableBitmap(2131231040), getString(2131951723), -1));
        // The -1 id on the final entry is what onNavigationItemSelected treats as the
        // create-family choice.
        AbMenuAdapter adapter = new AbMenuAdapter(FamilyContant.appContext, menuItems, 0);
        getSupportActionBar().setListNavigationCallbacks(adapter, this);
        // Selects the current family's position in the list. If the current id is not in the list,
        // indexOf yields -1.
        getSupportActionBar().setSelectedNavigationItem(familyIds.indexOf(Config.getCurrentFamilyId()));
    }

    /**
     * Shows the setup reminder, with one button for each pending step: profile, place and contact.
     * It returns before building the dialog unless resumed is true. When profile and place are
     * both done, a different message replaces the default. Each button dismisses the dialog and
     * opens the matching screen.
     */
    public final void showSetupDialog()
    {
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2131558475, null);
        if (!resumed)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131951834));
        builder.setView(view);
        builder.setIcon(2131231099);
        builder.setNegativeButton(getString(2131952041), null);
        final AlertDialog dialog = builder.show();
        // Buttons are looked up on the dialog after builder.show(), because the dialog's content
        // view is installed only when it is created and shown.
        View profileButton = (Button) dialog.findViewById(2131362048);
        View placeButton = (Button) dialog.findViewById(2131362045);
        View contactButton = (Button) dialog.findViewById(2131362054);
        TextView setupMessage = (TextView) dialog.findViewById(2131362941);
        boolean profileDone = true;
        boolean placeDone = true;
        if (!Helper.isProfileComplete()) {
            profileButton.setVisibility(View.VISIBLE);
            profileDone = false;
        }
        if (!Helper.hasPlaces()) {
            placeButton.setVisibility(View.VISIBLE);
            placeDone = false;
        }
        if (profileDone && placeDone)
            setupMessage.setText(getString(2131951836));
        if (CommonSettingsActivity.getStringPref(this, "key_contact", "").isEmpty()
                || CommonSettingsActivity.getStringPref(this, "key_contact", "").equals(getString(2131952221)))
            contactButton.setVisibility(View.VISIBLE);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(FamilyViewActivity.this, EditProfileActivity.class);
                intent.putExtra(FamilyContant.TAG, "Member Info");
                intent.putExtra("uuId", Config.getString("uuidFP"));
                startActivity(intent);
            }
        });
        placeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(FamilyViewActivity.this, CheckInActivity.class));
            }
        });
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(FamilyViewActivity.this, PanicAlertActivity.class));
            }
        });
    }

    /**
     * Swaps which drawer groups are visible. Collapsed shows the first group and hides the family
     * and extra groups; expanded does the reverse. Group visibility and the icon are set from the
     * old state before the flag flips, and the setup item's visibility is reapplied once the
     * drawer is collapsed again.
     */
    public final void toggleMenu()
    {
        navMenu.setGroupVisible(2131362190, !menuCollapsed);
        navMenu.setGroupVisible(2131362191, menuCollapsed);
        navMenu.setGroupVisible(2131362192, menuCollapsed);
        menuToggleIcon.setImageResource(menuCollapsed ? 2131230970 : 2131230969);
        menuCollapsed = !menuCollapsed;
        if (menuCollapsed)
            navMenu.findItem(2131362508).setVisible(showSetup);
    }

    /**
     * Redraws the drawer header with this device's photo, name and family, then rebuilds every
     * marker of the current family. memberMarkers is replaced even when the map is not ready,
     * which leaves it empty until the next call. The own member is placed first, so it falls
     * within the member limit and gets its info window opened. Any exception stops the remaining
     * markers and is only logged.
     */
    public final void updateMemberLocation()
    {
        if(LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "updateMemberLocation >>");

        profileImage.setImageBitmap(GetFamilyMembers.getMemberPhoto(Config.getString("uuidFP"), Config.getCurrentFamilyId()));
        memberNameView.setText(Config.getString("memberName"));
        familyNameView.setText(Config.getString("familyname"));

        try {
            if(isMapReady)
                map.clear();
            memberMarkers = new HashMap();

            ArrayList members = GetFamilyMembers.getMemberList(Config.getCurrentFamilyId());
            ArrayList sortedMember = new ArrayList();

            if (members!=null && members.size() > 0)
            {
                for (int j = 0; j < members.size(); j++)
                {
                    if(((Member)members.get(j)).uuid.equals(Config.getString("uuidFP")))
                        sortedMember.add(0, ((Member)members.get(j)));
                    else
                        sortedMember.add(((Member)members.get(j)));
                }

            }

            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "updateMemberLocation isMapReady : "+isMapReady);

            if (sortedMember.size() > 0 && isMapReady)
            {
                for (int j = 0; j < sortedMember.size(); j++)
                {
                    // Only the first maxmemberfp positions are drawn, and members skipped for lack
                    // of a location still use up a position. With a limit of 5 and 7 members, only
                    // indices 0 to 4 are considered.
                    if(j < Integer.parseInt(Config.getString("maxmemberfp"))) {
                        String rMemberId = ((Member) sortedMember.get(j)).uuid;
                        String memberName = ((Member) sortedMember.get(j)).name;
                        Location l = GetLocations.findLastLocationDetails(rMemberId);
                        if(l == null) continue;

                        String strLastLocation = GetLocations.formatLastSeenTime(rMemberId, "date");
                        // A layout is inflated for each member and rendered with viewToBitmap to
                        // become the marker icon, with its background tinted in the theme colour.
                        View popup = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2131558495, null);

                        ImageView bg = (ImageView) popup.findViewById(2131362461);
                        int id = CommonSettingsActivity.getIntPref(this, 301, "key_app_theme");
                        Drawable d = getResources().getDrawable(2131231053);
                        d.setColorFilter(Color.parseColor("#FF"+BaseAppCompatActivity.getHexColor(id)), PorterDuff.Mode.SRC_ATOP);
                        bg.setImageDrawable(d);

                        ((ImageView) popup.findViewById(2131362339)).setImageBitmap(GetFamilyMembers.getMemberPhoto(rMemberId, Config.getCurrentFamilyId()));
                        ((TextView) popup.findViewById(2131362998)).setText(strLastLocation);

                        // Both methods return null, so the map falls back to its default info
                        // window showing the marker title.
                        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                            @Override
                            public View getInfoWindow(Marker marker) {
                                return null;
                            }

                            @Override
                            public View getInfoContents(Marker marker) {
                                return null;
                            }
                        });
                        // Anchor (1, 1) places the icon's bottom-right corner on the member's
                        // position.
                        Marker clientMarker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(Double.parseDouble(l.latitude), Double.parseDouble(l.longitude)))
                                .title(memberName)
                                .icon(BitmapDescriptorFactory.fromBitmap(viewToBitmap(this, popup)))
                                .anchor(1.0F, 1.0F)
                        );
                        // The marker carries its Location as its tag. The uuid is recovered
                        // through memberMarkers with getUuidForMarker.
                        clientMarker.setTag(l);
                        memberMarkers.put(rMemberId,clientMarker);

                        if (((Member) sortedMember.get(j)).uuid.equalsIgnoreCase(Config.getString("uuidFP"))) {
                            clientMarker.showInfoWindow();
                        }

                        // center on own location only the first time
                        if (firstCameraMove && isMapReady)
                        {
                            // Runs on the first marker pass after onCreate. If no own location is
                            // stored, the camera stays put and only the flag is cleared.
                            LatLng latLng = GetLocations.findLastLatLng(Config.getString("uuidFP"));
                            if(latLng != null) {
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13.5F));
                            }
                            firstCameraMove = Boolean.FALSE;
                        }
                    }
                }
            }
        }
        catch (Exception localException)
        {
            LogWriter.writeStack(localException);
        }

        if(LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "updateMemberLocation <<");
    }

    /**
     * List navigation callback for the menu built by updateFamilyMenu. Positions below maxfamilyfp
     * are allowed: id -1 restores the current selection and opens either the create dialog or a
     * premium prompt, and any other id switches the active family and redraws if it changed.
     * Positions at or above the limit show an upgrade or premium prompt and reset the selection.
     * With maxfamilyfp set to 2, positions 0 and 1 switch and position 2 is blocked. Errors are
     * logged and the event still counts as handled.
     */
    @Override
    public final boolean onNavigationItemSelected(int position, long id) {
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "onNavigationItemSelected position : " + position + " and Id : " + id);
        try {
            if (position < Integer.parseInt(Config.getString("maxfamilyfp"))) {
                if (id == -1L) {
                    // The create entry must not stay selected, so the selector is moved back to
                    // the current family first.
                    getSupportActionBar().setSelectedNavigationItem(DatabaseInterface.getFamilyList(1).indexOf(Config.getCurrentFamilyId()));
                    if (Helper.isFamilyLimitReached("MUST"))
                        Helper.showPremiumDialog(this, 2131231130, getResources().getString(2131951938));
                    else
                        showCreateFamilyDialog();
                } else {
                    Boolean familyChanged = DatabaseInterface.changeActiveFamily(String.valueOf(id));
                    // The item id is the family id, matching the menu built in updateFamilyMenu.
                    navMenu.findItem((int) id).setCheckable(true).setChecked(true);
                    if (familyChanged && Helper.isFamilyLimitReached("should"))
                        Helper.showPremiumDialog(this, 2131231130, getResources().getString(2131951938));
                    if (slidePanel != null && slidePanel.getVisibility() == View.VISIBLE)
                        hidePanel(slidePanel);
                    if (familyChanged) {
                        if (LogWriter.isLoggable(Log.DEBUG))
                            LogWriter.log(Log.DEBUG, "onNavigationItemSelected updateMemberLocation");
                        updateMemberLocation();
                        memberListLayout.removeAllViews();
                        updateMemberList();
                    }
                }
            } else {
                if (id == -1L) {
                    if (Config.getString("maxfamilyfp").equals("2"))
                        Helper.showPremiumDialog(this, 2131231130, getResources().getString(2131951938));
                    else
                        Helper.showMessageDialog(2, this, getString(2131952056), getString(2131952057));
                } else {
                    Helper.showUpgradeToPremiumDialog(this, getResources().getString(2131951938), 2131231130, 2, Config.getString("uuidFP"), (int) id);
                }
                getSupportActionBar().setSelectedNavigationItem(DatabaseInterface.getFamilyList(1).indexOf(Config.getCurrentFamilyId()));
            }
        } catch (Exception e) {
            LogWriter.writeStack(e);
        }
        return true;
    }

    /**
     * Request code 32 is the location-settings resolution started in onCreate. Accepting it starts
     * fused updates, but only if the manager already exists.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // location settings resolution
        if (requestCode == 32) {
            if (resultCode == Activity.RESULT_OK) {
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "FusedLocationManager : User agreed to make required location settings changes.");
                if (fusedLocationManager != null)
                    fusedLocationManager.startLocationUpdates();
            } else if (resultCode == Activity.RESULT_CANCELED && LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "FusedLocationManager : User chose not to make required location settings changes.");
            }
        }
    }

    /**
     * Back closes the innermost open element first: the floating menu, then the drawer, then the
     * slide panel. Only when none of these is open does it finish the activity.
     */
    @Override
    public final void onBackPressed() {
        if (fabMenu.isExpanded()) {
            fabMenu.collapse();
        } else {
            if (drawerLayout.isDrawerOpen(3)) {
                drawerLayout.closeDrawers();
            } else if (slidePanel != null && slidePanel.getVisibility() == View.VISIBLE) {
                hidePanel(slidePanel);
            } else {
                finish();
            }
        }
    }

    /**
     * Single click handler for the floating buttons, the drawer header views and the scroll
     * arrows, dispatched by view id. An expanded floating menu is collapsed on every click.
     */
    @Override
    public void onClick(View view) {
        if (fabMenu.isExpanded())
            fabMenu.collapse();
        switch (view.getId()) {
            // Invite button wired in onCreate. A premium prompt replaces it when the member limit
            // is reached.
            case 2131362227:
                if (Helper.isMemberLimitReached()) {
                    Helper.showPremiumDialog(this, 2131231130, getResources().getString(2131952125));
                    break;
                }
                startActivity(new Intent(this, HowToInviteMemberActivity.class));
                break;
            case 2131362228:
                startActivity(new Intent(this, CheckInActivity.class));
                break;
            case 2131362232:
                startActivity(new Intent(this, PanicAlertActivity.class));
                break;
            // Locate button wired in onCreate. It starts fused location updates.
            case 2131362233:
                initializeFusedLocationManager();
                break;
            // Header view that expands or collapses the drawer groups.
            case 2131362394:
                toggleMenu();
                break;
            // Header area that opens this device's member details, passing along the current
            // coordinates.
            case 2131362403:
            {
                Intent memberInfoIntent = new Intent(this, MemberInformationActivity.class);
                memberInfoIntent.putExtra("MEMBER_UUID", Config.getString("uuidFP"));
                memberInfoIntent.putExtra("CURRENT_LAT", currentLat);
                memberInfoIntent.putExtra("CURRENT_LNG", currentLng);
                startActivity(memberInfoIntent);
                break;
            }
            case 2131362510:
            {
                Intent intent = new Intent(this, EditProfileActivity.class);
                intent.putExtra(FamilyContant.TAG, "Member Info");
                intent.putExtra("uuId", Config.getString("uuidFP"));
                startActivity(intent);
                break;
            }
            // Scroll arrows. post defers fullScroll to a later turn of the UI thread.
            case 2131362601:
                memberScroll.post(new Runnable() {
                    @Override
                    public final void run() {
                        memberScroll.fullScroll(View.FOCUS_RIGHT);
                    }
                });
                break;
            case 2131362715:
                memberScroll.post(new Runnable() {
                    @Override
                    public final void run() {
                        memberScroll.fullScroll(View.FOCUS_LEFT);
                    }
                });
                break;
            // Check-in request button wired in onResume, addressed to selectedMemberId.
            case 2131362739:
            {
                if (slidePanel.getVisibility() == View.VISIBLE)
                    hidePanel(slidePanel);
                Member member = GetFamilyMembers.findMember(selectedMemberId, Config.getString("familyid"));
                if (member != null) {
                    String rawClientVersion = member.clientVersion;
                    String osFamily = member.osFamily;
                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "rawClientVersion : " + rawClientVersion + " , osFamily : " + osFamily);
                    // The request needs a minimum client version: osFamily 1 requires 1.1.2 or
                    // later, any other osFamily 1.0.9 or later. A version such as 1.1.2_rc splits
                    // into 1, 1 and 2, because the patch is cut at the first underscore, so it
                    // passes for osFamily 1. Version 1.0.8 fails for the other families. A null or
                    // empty version counts as unsupported.
                    boolean isSupport = false;
                    if (rawClientVersion != null && !rawClientVersion.isEmpty()) {
                        String[] versionParts = rawClientVersion.split("\\.");
                        int major = Integer.parseInt(versionParts[0]);
                        int minor = Integer.parseInt(versionParts[1]);
                        int patch = Integer.parseInt(versionParts[2].split("_")[0]);
                        if (LogWriter.isLoggable(Log.DEBUG))
                            LogWriter.log(Log.DEBUG, "clientVersion : " + major + "." + minor + "." + patch);
                        // minimum client version that supports check-in requests
                        if (osFamily.equals("1"))
                            isSupport = major > 1 || major == 1 && (minor > 1 || minor == 1 && patch >= 2);
                        else
                            isSupport = major > 1 || major == 1 && (minor > 0 || minor == 0 && patch >= 9);
                    }
                    if (isSupport) {
                        // Nothing is sent and nothing is shown while CallService has no
                        // connectivity listener.
                        if (CallService.connectivityListener != null) {
                            if (Connectivity.isConnected(this))
                                sendSmsRequest("checkinrequest");
                            else
                                Helper.showSettingsDialog(this);
                        }
                    } else {
                        Helper.showMessageDialog(2, this, "Check-in Request", getString(2131951805).replace("xxxxxx", member.name));
                    }
                }
                break;
            }
            // Directions button: refreshes the own coordinates, then opens driving directions from
            // them to the last clicked marker. The intent starts only when some app can handle it.
            case 2131362740:
            {
                updateLastKnownLocation();
                if (slidePanel.getVisibility() == View.VISIBLE)
                    hidePanel(slidePanel);
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "currlat : " + currentLat + " , currlong : " + currentLng + " , qlat : " + destLat + " , qlong : " + destLng);
                // Coordinates are joined as plain decimal text. currentLat and currentLng may
                // still be 0.0 if no location was found.
                String naviUrl = "http://maps.google.com/maps?saddr=" + currentLat + "," + currentLng + "&daddr=" + destLat + "," + destLng + "&directionsmode=driving";
                Intent maps = new Intent(Intent.ACTION_VIEW);
                maps.setData(Uri.parse(naviUrl));
                if (maps.resolveActivity(getPackageManager()) != null)
                    startActivity(maps);
                break;
            }
            // Location request button: asks for confirmation, then sends locationrequest to
            // selectedMemberId.
            case 2131362741:
            {
                if (slidePanel.getVisibility() == View.VISIBLE)
                    hidePanel(slidePanel);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(2131952010);
                builder.setCancelable(false);
                builder.setMessage(2131952007);
                builder.setPositiveButton(2131952078, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (CallService.connectivityListener != null) {
                            if (Connectivity.isConnected(FamilyViewActivity.this))
                                sendSmsRequest("locationrequest");
                            else
                                Helper.showSettingsDialog(FamilyViewActivity.this);
                        }
                    }
                });
                builder.setNegativeButton(2131951791, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
                break;
            }
            // Message button: opens the conversation, passing selectedMemberId as the number
            // extra.
            case 2131362742:
            {
                if (slidePanel.getVisibility() == View.VISIBLE)
                    hidePanel(slidePanel);
                Intent intent = new Intent(this, MessengerConversationActivity.class);
                intent.putExtra("sms_number", selectedMemberId);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Keeps the drawer toggle's icon in step with configuration changes.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        drawerToggle.onConfigurationChanged(newConfiguration);
    }

    /**
     * Builds the screen. It requests location permission, loads the map asynchronously, moves the
     * zoom controls below the toolbar, may refresh members and start CallService, decides on the
     * setup dialog and a location-settings prompt, and then wires the toolbar, floating buttons,
     * drawer, ads, billing check and sharing object. Intent extras can trigger one limit or
     * invitation message.
     */
    @Override
    public final void onCreate(Bundle instanceState) {

        super.onCreate(instanceState);
        setContentView(2131558435);
        // Asks when either foreground or background location permission is missing. Request code
        // 101 goes to the default branch of onRequestPermissionsResult.
        if (!PermissionManager.hasLocationPermission(this) || !PermissionManager.hasBackgroundLocationPermission(this))
            PermissionManager.requestLocationPermission(this, 101);

        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(2131362451);
        // The map arrives later through this callback. Until then isMapReady stays false and all
        // marker work is skipped.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                isMapReady = true;
                refreshMapView();
            }
        });

        // move the zoom buttons below the toolbar
        View zoomControls = (View) mapFragment.getView().findViewWithTag("GoogleMapZoomInButton").getParent();
        if(zoomControls != null)
        {
            // The zoom-in button is found by its tag, and its parent container is realigned to the
            // top right, below the toolbar, with 16 px margins.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.BELOW, 2131363012);
            layoutParams.setMargins(0, 16, 16, 0);
            zoomControls.setLayoutParams(layoutParams);
        }

        // A stored lastRegisterIdFP of 0 triggers a full registration and quick-location refresh,
        // but only when online and not on first entry.
        if ((!isUserEnterFirstTime) && (Config.getStringPref("lastRegisterIdFP").equals("0")) && (Connectivity.isConnected(this)))
        {
            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.DEBUG, "LAST_REGISTER_ID_FP is 0 ... so, send register request for whole response");
            new RefreshMembers().execute();
        }

        ArrayList listeners = CallService.listeners;
        boolean serviceRunning;
        // serviceRunning is read under the CallService class lock, and the service is started only
        // when it reports not running.
        synchronized (CallService.class) {
            serviceRunning = CallService.serviceRunning;
        }
        if (!serviceRunning)
        {
            NetworkConnectivityListener nlistener = CallService.connectivityListener;
            startService(new Intent(this, CallService.class));
        }

        firstCameraMove = Boolean.TRUE;

        AppRater.appLaunched(this);

        slidePanel = (FrameLayout) findViewById(2131362743);
        // Only the newest instance is kept in the static list.
        if (activeInstances != null)
            activeInstances.removeAllElements();
        else
            activeInstances = new Vector();
        activeInstances.add(this);

        ArrayList members = GetFamilyMembers.getMemberList(Config.getCurrentFamilyId());
        ArrayList places = GetPlaces.getPlaces(Config.getCurrentFamilyId());
        boolean shouldBreak = false;

        // Decides the setup dialog. A family with at most one member always gets it. A larger
        // family, or an unknown member list, gets it only when no place exists and more than 24
        // hours have passed since the last reminder, whose time is then stored. shouldBreak then
        // keeps the location prompt from also showing.
        if(members == null || members.size() > 1) {
            // remind about the setup at most once a day while no place is set
            if(places != null && places.size() <= 0){
                long profileSetupDialogOpenTime = Config.getLong("profilesetupdialogopentimefp");
                if(System.currentTimeMillis() - profileSetupDialogOpenTime > 86400000L){
                    Config.putLong("profilesetupdialogopentimefp", System.currentTimeMillis());
                    showSetupDialog();
                    shouldBreak = true;
                }
            }
        } else {
            showSetupDialog();
            shouldBreak = true;
        }

        // region show location settings dialog
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Shows the location prompt at most once until onStop. With the network provider off, the
        // settings client checks a default request and may show the system resolution dialog. With
        // network on but GPS off, a custom dialog appears unless checkBoxDialog is set.
        if (!locationSettingsShown && !isUserEnterFirstTime && !shouldBreak) {
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                LogWriter.log(Log.DEBUG, "displayLocationSettingsRequest");
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(LocationRequest.create());
                builder.setAlwaysShow(true);

                LocationServices.getSettingsClient((Context) this)
                        .checkLocationSettings(builder.build())
                        .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(Task<LocationSettingsResponse> task) {
                        try {
                            // Set before the result is read, so the flag holds whether the check
                            // succeeds or throws.
                            locationSettingsShown = true;
                            task.getResult(ApiException.class);
                        } catch (ApiException exception) {
                            switch (exception.getStatusCode()) {
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    // ask the user to change the location settings, result comes back in onActivityResult()
                                    try {
                                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                                        resolvable.startResolutionForResult(FamilyViewActivity.this, 32);
                                    } catch (IntentSender.SendIntentException e) {
                                        // Ignore the error.
                                    } catch (ClassCastException e) {
                                        // Ignore, should be an impossible error.
                                    }
                                    break;
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    // settings cannot be fixed, so no dialog is shown
                                    break;
                            }
                        }
                    }
                });
            }
            else if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !Config.getFlag("checkBoxDialog")){
                Helper.showEnableLocationDialog(this);
            }
        }
        // endregion

        memberListLayout = (LinearLayout) findViewById(2131362321);
        memberScroll = (HorizontalScrollView) findViewById(2131362802);
        ((ImageView) findViewById(2131362715)).setOnClickListener(this);
        ((ImageView) findViewById(2131362601)).setOnClickListener(this);

        // The toolbar becomes the support action bar, which every getSupportActionBar call in this
        // class depends on.
        setSupportActionBar((Toolbar) findViewById(2131363012));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
        actionBar.setDisplayShowTitleEnabled(false);
        // List navigation mode turns the action bar into the family selector that updateFamilyMenu
        // fills.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        fabMenu = (FloatingActionsMenu) findViewById(2131362231);
        RelativeLayout.LayoutParams fabMenuParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fabMenuParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        fabMenuParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Bottom margin in dp: 10 without ads, otherwise 42, 60 or 100, depending on the pixel
        // screen height compared with 400 dp and 720 dp. A 1920 px screen at density 3 lies
        // between 1200 and 2160 px and gets 60.
        int bottomMargin = 10;
        // leave room for the banner, which grows with the screen height
        if(Helper.areAdsEnabled()){
            if (ZaldaVikSplashScreen.screenHeight <= Helper.dpToPx(400))
                bottomMargin = 42;
            else if(ZaldaVikSplashScreen.screenHeight > Helper.dpToPx(400) && ZaldaVikSplashScreen.screenHeight <= Helper.dpToPx(720))
                bottomMargin = 60;
            else if(ZaldaVikSplashScreen.screenHeight > Helper.dpToPx(720))
                bottomMargin = 100;
        }
        fabMenuParam.setMargins(0, 0, 0, Helper.dpToPx(bottomMargin));
        fabMenu.setLayoutParams(fabMenuParam);

        // The four floating buttons share the theme's primary colour and send their clicks to
        // onClick.
        FloatingActionButton invite = (FloatingActionButton) findViewById(2131362227);
        invite.setColorNormalResId(colorPrimary);
        invite.setColorPressedResId(colorPrimary);
        invite.setOnClickListener(this);
        FloatingActionButton checkIn = (FloatingActionButton) findViewById(2131362228);
        checkIn.setColorNormalResId(colorPrimary);
        checkIn.setColorPressedResId(colorPrimary);
        checkIn.setOnClickListener(this);
        FloatingActionButton panic = (FloatingActionButton) findViewById(2131362232);
        panic.setColorNormalResId(colorPrimary);
        panic.setColorPressedResId(colorPrimary);
        panic.setOnClickListener(this);
        FloatingActionButton locate = (FloatingActionButton) findViewById(2131362233);
        locate.setColorNormalResId(colorPrimary);
        locate.setColorPressedResId(colorPrimary);
        locate.setOnClickListener(this);

        drawerLayout = (DrawerLayout) findViewById(2131362193);
        Drawable statusBarBackground = ContextCompat.getDrawable(drawerLayout.getContext(), 2131230934);
        drawerLayout.setStatusBarBackground(statusBarBackground);
        NavigationView navigationView = (NavigationView) findViewById(2131362583);
        // The overrides redraw the options menu whenever the drawer opens or closes.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        // Registers the toggle as the drawer listener and syncs its icon. onPostCreate syncs it
        // again after state restore.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        View headerView = navigationView.getHeaderView(0);
        headerView.findViewById(2131362580).setBackgroundColor(getResources().getColor(colorPrimary));
        profileImage = (SelectableRoundedImageView) headerView.findViewById(2131362778);
        memberNameView = (TextView) headerView.findViewById(2131362948);
        familyNameView = (TextView) headerView.findViewById(2131362942);
        menuToggleIcon = (ImageView) headerView.findViewById(2131362338);
        ((LinearLayout) headerView.findViewById(2131362394)).setOnClickListener(this);
        ((ImageButton) headerView.findViewById(2131362510)).setOnClickListener(this);
        ((LinearLayout) headerView.findViewById(2131362403)).setOnClickListener(this);
        // Drawer item taps reuse onOptionsItemSelected, so drawer and toolbar items share one
        // switch.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                return FamilyViewActivity.this.onOptionsItemSelected(menuItem);
            }
        });

        navMenu = navigationView.getMenu();
        // The drawer starts collapsed, matching menuCollapsed being true.
        navMenu.setGroupVisible(2131362190, true);
        navMenu.setGroupVisible(2131362191, false);
        navMenu.setGroupVisible(2131362192, false);

        // Exactly one of these two drawer items shows, depending on whether ads are enabled.
        if(!Helper.areAdsEnabled()) {
            navMenu.findItem(2131362520).setVisible(true);
            navMenu.findItem(2131362519).setVisible(false);
        }
        else{
            navMenu.findItem(2131362519).setVisible(true);
            navMenu.findItem(2131362520).setVisible(false);
        }

        RelativeLayout adsLayout = (RelativeLayout) findViewById(2131361908);
        // The banner container is sized from the splash screen's stored height before the ad
        // loads. Any failure is caught and only logged.
        if(Helper.areAdsEnabled()) {
            try {
                adsLayout.setVisibility(View.VISIBLE);

                int adHeight = Helper.getAdmobContainerHeight(ZaldaVikSplashScreen.screenHeight);
                ViewGroup.LayoutParams adsParam = adsLayout.getLayoutParams();
                adsParam.height = adHeight;
                adsParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                adsLayout.setLayoutParams(adsParam);

                adView = (AdView) findViewById(2131361905);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } catch (Exception e){
                if(LogWriter.isLoggable(Log.ERROR)) LogWriter.log(Log.DEBUG, "ads load fail.");
            }
        }
        else if(adsLayout != null)
            adsLayout.setVisibility(View.GONE);

        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "FamilyViewActivity purchase check - need to check payment details : "+ Config.getBoolean("needtocheckpaymentdetailsFP"));
        // The billing client is initialised once for each time the flag is set. The flag is
        // cleared right away, before any billing result is known.
        if(Config.getBoolean("needtocheckpaymentdetailsFP")){
            new BillingManager(this).initBillingClient();
            Config.putBoolean("needtocheckpaymentdetailsFP", false);
        }

        // the content being shared
        ContentMetadata metadata = new ContentMetadata();
        // The member id travels as custom metadata on the shared content object.
        String uuId = Config.getString("uuidFP");
        metadata.addCustomMetadata("member_id", uuId);

        BranchUniversalObject branchUniversalObject = new BranchUniversalObject();
        branchUniversalObject.setTitle("Family Safety and Locator");
        branchUniversalObject.setContentDescription("Bring your family together");
        branchUniversalObject.setContentImageUrl("http://app.example/images/logo.png");
        branchUniversalObject.setContentMetadata(metadata);
        this.branchObject = branchUniversalObject;
        branchUniversalObject.registerView();
        branchObject.listOnGoogleSearch(this);

        if (LogWriter.isLoggable(Log.INFO)) LogWriter.log(Log.DEBUG, "Extra : "+getIntent().getExtras());

        // Only the first of the three matching extras produces a message. onNewIntent repeats the
        // same checks for intents delivered later.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("reached_max_family_limit")) {
            Helper.showPremiumDialog(this, 2131231130, getResources().getString(2131951938));
        }
        else if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("reached_max_member_limit")) {
            Helper.showMessageDialog(2, this, "", getResources().getString(2131952551));
        }
        else if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("invalid_invitation_code")) {
            Helper.showMessageDialog(2, this, "", getResources().getString(2131952015));
        }

        AnalyticsHelper.setCurrentScreen2(this, "FamilyViewActivity");

        // Only whether a token exists is logged, not its value.
        String fcmToken = Config.getStringPref("fcm_token");
        if(LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "fcmToken ["+(TextUtils.isEmpty(fcmToken) ? "" : "set")+"]");
    }

    /**
     * If no own location is stored and the network provider is on, moves the camera to the network
     * fix at zoom 10 with a 2-second animation, or requests permission with code 8, whose result
     * calls back here. It then applies UI settings, listeners and the stored map type once the map
     * is ready, and redraws markers and tiles. Exceptions in the second part are swallowed.
     */
    public final void refreshMapView()
    {
        if (GetLocations.findLastLatLng(Config.getString("uuidFP")) == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            if(!PermissionManager.hasLocationPermission(this))
                PermissionManager.requestLocationPermission(this, 8);
            else {
                android.location.Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocation != null) {
                    double latitude = lastLocation.getLatitude();
                    double longitude = lastLocation.getLongitude();
                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "NETWORK_PROVIDER latitude : " + latitude + ", longitude : " + longitude);
                    if (isMapReady) {
                        map.moveCamera(CameraUpdateFactory.zoomTo(10.0F));
                        map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)), 2000, null);
                    }
                }
            }
        }
        try
        {
            if(isMapReady) {
                if (map.getUiSettings() != null) {
                    map.getUiSettings().setCompassEnabled(true);
                    map.getUiSettings().setZoomGesturesEnabled(true);
                }
                map.setOnInfoWindowClickListener(this);
                map.setOnMapClickListener(this);
                map.setOnMarkerClickListener(this);
                // The map type preference defaults to the normal map.
                int mapType = CommonSettingsActivity.getIntPref(this, GoogleMap.MAP_TYPE_NORMAL, "key_map_type");
                map.setMapType(mapType);
            }
            if(LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "checkAndGetLastLocation updateMemberLocation");
            updateMemberLocation();
            // Markers are rebuilt before the tiles, because tile taps read memberMarkers.
            memberListLayout.removeAllViews();
            updateMemberList();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131689483, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases the banner and drops the static instance list and the handler reference.
     */
    @Override
    public final void onDestroy()
    {
        if(adView != null)
            adView.destroy();

        activeInstances = null;
        this.uiHandler = null;

        super.onDestroy();
    }

    /**
     * Opens member details for the member behind the tapped info window. rmID is null when the
     * marker is not in memberMarkers.
     */
    @Override
    public final void onInfoWindowClick(Marker marker)
    {
        updateLastKnownLocation();
        String rmID = getUuidForMarker(memberMarkers, marker);

        if(LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onInfoWindowClick : uuid : "+rmID+" , Position : " + marker.getPosition().toString()
                    +", Title : "+marker.getTitle()
                    +", Snippet : "+marker.getSnippet()
                    +", curr long : " + currentLng+", curr lat : " + currentLat);

        Intent memberInfoIntent = new Intent(this, MemberInformationActivity.class);
        memberInfoIntent.putExtra("MEMBER_UUID", rmID);
        memberInfoIntent.putExtra("CURRENT_LNG", currentLng);
        memberInfoIntent.putExtra("CURRENT_LAT", currentLat);
        startActivity(memberInfoIntent);
    }

    /**
     * A tap on bare map closes the slide panel and the floating menu.
     */
    @Override
    public final void onMapClick(LatLng paramLatLng)
    {
        if(slidePanel != null && slidePanel.getVisibility() == View.VISIBLE)
            hidePanel(slidePanel);
        if(fabMenu.isExpanded())
            fabMenu.collapse();
    }

    /**
     * Records the tapped member and its position for the action buttons, then opens its info
     * window and the member details screen. Returning true consumes the event, so the map's
     * default marker handling does not run.
     */
    @Override
    public final boolean onMarkerClick(Marker marker)
    {
        if(fabMenu.isExpanded())
            fabMenu.collapse();
        if(LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onMarkerClick : , Position : " + marker.getPosition().toString()
                +", Title : "+marker.getTitle()
                +", Snippet : "+marker.getSnippet());

        updateLastKnownLocation();

        marker.showInfoWindow();
        selectedMemberId = getUuidForMarker(memberMarkers, marker);
        destLat = marker.getPosition().latitude;
        destLng = marker.getPosition().longitude;
        Intent memberInfoIntent = new Intent(this, MemberInformationActivity.class);
        memberInfoIntent.putExtra("MEMBER_UUID", selectedMemberId);
        memberInfoIntent.putExtra("CURRENT_LNG", currentLng);
        memberInfoIntent.putExtra("CURRENT_LAT", currentLat);
        startActivity(memberInfoIntent);
        return true;
    }

    /**
     * Applies the same extra checks as onCreate to intents delivered to the running instance.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(LogWriter.isLoggable(Log.INFO)) LogWriter.log(Log.DEBUG, "Extra : "+intent.getExtras());
        if(intent.getExtras() != null && intent.getExtras().containsKey("reached_max_family_limit")) {
            Helper.showPremiumDialog(this, 2131231130, getResources().getString(2131951938));
        }
        else if(intent.getExtras() != null && intent.getExtras().containsKey("reached_max_member_limit")) {
            Helper.showMessageDialog(2, this, "", getResources().getString(2131952551));
        }
        else if(intent.getExtras() != null && intent.getExtras().containsKey("invalid_invitation_code")) {
            Helper.showMessageDialog(2, this, "", getResources().getString(2131952015));
        }
    }

    /**
     * Handles toolbar and drawer items. The home button toggles the drawer while its indicator is
     * enabled. Known ids start a screen or an action, and any other id goes to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        if(fabMenu.isExpanded())
            fabMenu.collapse();

        // Activate the navigation drawer toggle
        if (item != null && item.getItemId() == android.R.id.home && drawerToggle.isDrawerIndicatorEnabled()) {
            drawerToggle.onOptionsItemSelected(item);
            return true;
        }

        switch (item.getItemId())
        {
            case 2131361848:
                drawerLayout.closeDrawers();
                if(Helper.isMemberLimitReached())
                    Helper.showPremiumDialog(this, 2131231130, getResources().getString(2131952125));
                else
                    startActivity(new Intent(this, HowToInviteMemberActivity.class));
                break;

            case 2131361862:
                drawerLayout.closeDrawers();
                startActivity(new Intent(this, CheckInActivity.class));
                break;

            case 2131361876:
                drawerLayout.closeDrawers();
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case 2131361888:
                drawerLayout.closeDrawers();
                startActivity(new Intent(this, PanicAlertActivity.class));
                break;
            case 2131361894:
                drawerLayout.closeDrawers();
                startActivity(new Intent(this, EditQuickNoteActivity.class));
                break;
            // Refresh runs only when CallService has a connectivity listener and the device is
            // online. The item's action view is replaced by a progress view until RefreshMembers
            // finishes.
            case 2131361895:
                if(CallService.connectivityListener != null) {
                    if(Connectivity.isConnected(this)){
                        refreshMenuItem = item;
                        item.setActionView(2131558684);
                        refreshMenuItem.expandActionView();
                        new RefreshMembers().execute();
                    }
                    else
                        Helper.showSettingsDialog(this);
                }
                break;
            case 2131361901:
                drawerLayout.closeDrawers();
                shareApp(appResources.getString(2131951618), appResources.getString(2131952414));
                AnalyticsHelper.logEvent2(this, "Share_ZaldaVik", null);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Clears the receiver's handler only while it is still this one, so a handler installed by
     * another instance is left alone.
     */
    @Override
    public final void onPause() {
        resumed = false;
        if (uiHandler.equals(SmsBroadcastReceiver.handler))
            SmsBroadcastReceiver.handler = null;
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single granted entry is enough: 0 is PackageManager.PERMISSION_GRANTED.
        permissionGranted = false;
        for (int grantResult : grantResults) {
            if (grantResult == 0) {
                permissionGranted = true;
                break;
            }
        }

        // Codes 6, 8 and 10 retry the call that made the request, and other codes go to the
        // superclass.
        switch (requestCode) {
            // last known location
            case 6:
                if (permissionGranted)
                    updateLastKnownLocation();
                break;
            // map refresh
            case 8:
                if (permissionGranted)
                    refreshMapView();
                break;
            // fused location
            case 10:
                if (permissionGranted)
                    initializeFusedLocationManager();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Restores the selected family position written by onSaveInstanceState.
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("selected_navigation_item"))
            getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("selected_navigation_item"));
    }

    /**
     * Each return to the screen re-registers the handler, wires the member action buttons,
     * rebuilds the family menu, starts a throttled location refresh and redraws the map. The
     * upgrade button and banner show only when ads are enabled.
     */
    @Override
    public final void onResume()
    {
        super.onResume();

        if(LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onResume : >>");

        if(isUserEnterFirstTime){
            drawerLayout.openDrawer(3);
        }
        if(adView != null)
            adView.resume();
        SmsBroadcastReceiver.handler = uiHandler;
        resumed = true;
        if(slidePanel != null && slidePanel.getVisibility() == View.VISIBLE)
            hidePanel(slidePanel);

        FloatingActionButton direction = (FloatingActionButton) findViewById(2131362740);
        direction.setColorNormalResId(colorPrimary);
        direction.setColorPressedResId(colorPrimary);
        direction.setOnClickListener(this);
        FloatingActionButton locationRequest = (FloatingActionButton) findViewById(2131362741);
        locationRequest.setColorNormalResId(colorPrimary);
        locationRequest.setColorPressedResId(colorPrimary);
        locationRequest.setOnClickListener(this);
        FloatingActionButton sendMessage = (FloatingActionButton) findViewById(2131362742);
        sendMessage.setColorNormalResId(colorPrimary);
        sendMessage.setColorPressedResId(colorPrimary);
        sendMessage.setOnClickListener(this);
        FloatingActionButton checkInRequest = (FloatingActionButton) findViewById(2131362739);
        checkInRequest.setColorNormalResId(colorPrimary);
        checkInRequest.setColorPressedResId(colorPrimary);
        checkInRequest.setOnClickListener(this);

        // The family menu is rebuilt before refreshMapView, so the badges land on the new items.
        updateFamilyMenu();
        if(LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "showSetup : "+showSetup+", isUserEnterFirstTime : "+isUserEnterFirstTime);

        String familyId = Config.getString("familyid");
        DatabaseInterface.saveFamilyEmail(familyId);

        // RefreshLocations decides for itself whether 15 minutes have passed.
        new RefreshLocations().execute();

        refreshMapView();

        Button upgradeButton = (Button) findViewById(2131362720);
        upgradeButton.setBackgroundResource(2131231134);
        upgradeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(FamilyViewActivity.this, InAppBillingActivity.class));
            }
        });

        if (!Helper.areAdsEnabled()){
            upgradeButton.setVisibility(View.GONE);
            findViewById(2131361908).setVisibility(View.GONE);
        } else {
            upgradeButton.setVisibility(View.VISIBLE);
            findViewById(2131361908).setVisibility(View.VISIBLE);
        }

        if(LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onResume : <<");
    }

    /**
     * Saves the list navigation index so onRestoreInstanceState can reselect the same family.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("selected_navigation_item", getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.INFO, "onStop : ");
        resumed = false;
        if (uiHandler.equals(SmsBroadcastReceiver.handler))
            SmsBroadcastReceiver.handler = null;
        // Clearing the flag lets the next onCreate run the location-settings check again.
        locationSettingsShown = false;
    }

    /**
     * Titles go to the support toolbar.
     */
    @Override
    public final void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Shows the create-family layout, where both wired buttons only dismiss the dialog. Views are
     * looked up after show, once the dialog's content is installed. The second button's label
     * joins two strings with a space.
     */
    public final void showCreateFamilyDialog() {
        View view = LayoutInflater.from(this).inflate(2131558528, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);
        dialog.setTitle(getString(2131951723));
        dialog.show();
        ((Button) dialog.findViewById(2131362130)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button button = (Button) dialog.findViewById(2131362371);
        button.setText(getResources().getString(2131951985) + " " + getResources().getString(2131952036));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Re-registers with the server and, if that returns 200, sends a quick location request and
     * returns its status. With no registrar the result is 0. onPostExecute restores the refresh
     * item, redraws on 200, shows a dialog on 409 and ignores any other result.
     */
    public class RefreshMembers extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject)
        {
            ZaldaVikRegistrar registrar = CallService.registrar;
            int result;
            if (registrar != null) {
                result = registrar.registerWithServer();
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "mRegistrar result : " + result);
            } else {
                result = 0;
            }
            // The quick location is sent only after a successful registration, and its status
            // replaces the registration result, so a final 200 means both calls succeeded.
            if (result == 200) {
                // The instance is discarded; the request itself is a static call.
                new GetQuickLocation();
                result = GetQuickLocation.sendQuickLocationRequest();
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "GetQuickLocation result : " + result);
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object paramObject)
        {
            Integer result = (Integer) paramObject;
            if (refreshMenuItem != null) {
                refreshMenuItem.collapseActionView();
                refreshMenuItem.setActionView(null);
            }
            if (result.intValue() == 200) {
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "RefreshMembers updateMemberLocation");
                updateMemberLocation();
                memberListLayout.removeAllViews();
                updateMemberList();
            } else if (result.intValue() == 409) {
                // A 409 result shows a one-button dialog with a fixed message.
                View view = LayoutInflater.from(FamilyViewActivity.this).inflate(2131558689, null);
                final AlertDialog dialog = new AlertDialog.Builder(FamilyViewActivity.this).create();
                dialog.setView(view);
                dialog.show();
                ((TextView) dialog.findViewById(2131362115)).setText(2131952553);
                ((Button) dialog.findViewById(2131362167)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    public interface ALERT_TYPE {}

    public interface PREMIUM_DIALOG_ACTION {}

    /**
     * Sends a quick location request at most every 15 minutes, measured from the last successful
     * refresh stored in previousApplicationLaunchTime. When offline it only shows a toast. For
     * example, 600,000 ms since the last success skips the request, while 960,000 ms sends it.
     */
    public class RefreshLocations extends AsyncTask
    {
        public boolean shouldRefresh = false;

        @Override
        protected final void onPreExecute()
        {
            super.onPreExecute();
            if (!Connectivity.isConnected(FamilyViewActivity.this))
                Toast.makeText(FamilyViewActivity.this, 2131952225, Toast.LENGTH_LONG).show();
            else
            {
                // refresh at most every 15 minutes
                Long prevAppInitTime = Config.getLong("previousApplicationLaunchTime");
                if (System.currentTimeMillis() - prevAppInitTime > 900000L) {
                    shouldRefresh = true;
                }

                if (shouldRefresh) {
                    // The indeterminate progress indicator shows only while a refresh runs.
                    // onPostExecute turns it off under the same flag.
                    setSupportProgressBarIndeterminateVisibility(true);
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject)
        {
            int result;
            // Without a refresh the result is 0, which onPostExecute ignores.
            if(shouldRefresh){
                new GetQuickLocation();
                result = GetQuickLocation.sendQuickLocationRequest();
            }
            else
                result = 0;
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "result : " + result);
            return result;
        }

        @Override
        protected final void onPostExecute(Object paramObject)
        {
            Integer result = (Integer)paramObject;

            if(shouldRefresh)
            {
                setSupportProgressBarIndeterminateVisibility(false);
                // The time is stored only on 200, so a failed request is retried on the next
                // resume.
                if(result.intValue() == 200)
                {
                    Config.putLong("previousApplicationLaunchTime", System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Sends one SMSData through HTTPTransport in the background and shows a toast on success for
     * location and check-in requests. Failures and other attachments show nothing.
     */
    public class SendMsg extends AsyncTask
    {
        public SMSData smsData = null;

        public SendMsg(SMSData smsData)
        {
            this.smsData = smsData;
        }

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject)
        {
            return new HTTPTransport(FamilyViewActivity.this).sendSmsData(smsData);
        }

        @Override
        protected final void onPostExecute(Object paramObject)
        {
            Boolean result = (Boolean)paramObject;
            super.onPostExecute(result);
            if (result) {
                if (smsData.attachment.equalsIgnoreCase("locationrequest")) {
                    Toast.makeText(FamilyViewActivity.this, 2131952009, Toast.LENGTH_LONG).show();
                } else if (smsData.attachment.equalsIgnoreCase("checkinrequest")) {
                    Toast.makeText(FamilyViewActivity.this, 2131951804, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Deletes a member from a family. Leaving with one's own uuid needs no authorisation, while
     * removing another member first calls Shortcuts.authorize and yields -1 unless that returns
     * 200. On success, leaving deletes the family locally and removing restarts registration. Any
     * other result goes to Helper.handleErrorCode.
     */
    public class sendDeleteMemberRequest extends AsyncTask
    {
        public final ProgressDialog progressDialog = new ProgressDialog(FamilyViewActivity.this);
        /**
         * Both fields default to the own uuid and the current family, and the constructor
         * overwrites both.
         */
        public String memberId = Config.getString("uuidFP");
        public String familyId = Config.getCurrentFamilyId();

        public sendDeleteMemberRequest(String uuid, String familyId) {
            memberId = uuid;
            this.familyId = familyId;
        }

        @Override
        protected final void onPreExecute()
        {
            progressDialog.setTitle(appResources.getString(2131951885));
            progressDialog.setMessage(appResources.getString(2131951884));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected final void onProgressUpdate(Object[] paramArrayOfProgress)
        {
        }

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject)
        {
            int authenticationResult;
            // leaving the family needs no authentication
            if (memberId.equals(Config.getString("uuidFP"))) {
                authenticationResult = 200;
            } else {
                authenticationResult = Shortcuts.authorize(2, false);
                if (LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "resultAuth : " + authenticationResult);
            }

            int result;
            // -1 marks failed authorisation, and onPostExecute passes it to handleErrorCode
            // together with the password message.
            if (authenticationResult == 200) {
                result = new DeleteFamilyMember(memberId, familyId).deleteMember();
                if (LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "result : " + result);
            } else {
                result = -1;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object paramObject)
        {
            Integer result = (Integer)paramObject;
            if (result.intValue() == 200) {
                if (memberId.equals(Config.getString("uuidFP"))) {
                    // Leaving succeeded, so the family is removed locally.
                    Helper.deleteFamily(familyId);
                } else {
                    // Another member was removed, so registration is restarted through the
                    // registrar's thread.
                    CallService.registrar.startRegisterThread();
                }

            } else {
                Helper.handleErrorCode(result, "Invalid Password");
            }

            // The activity may be finishing by now, so the dialog is dismissed only while the
            // activity is alive and the dialog is showing.
            if (!Helper.isActivityGone(FamilyViewActivity.this) &&
                    (progressDialog != null) && (progressDialog.isShowing()) ) {
                progressDialog.dismiss();
            }

        }
    }
}
