/*
 * Shows the active family's alerts from SMSHISTORY in a RecyclerView and keeps that list in step
 * with tab, filter, family and billing changes. onCreate builds SQL fragments for the family's
 * places and members, and reloadAlerts joins them into one query of up to 20 rows per page. A page
 * is either older than olderThanTime, for scrolling, or newer than newerThanTime, after the SMS
 * handler fires. Tabs and the filter dialog re-filter the rows TimelineAdapter already holds, then
 * swap the empty text for a setup banner or back. A family switch or a completed purchase
 * registration drops the adapter, so the next reloadAlerts builds the list again.
 */
package net.zaldavik.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textfield.TextInputLayout;
import com.torrydo.screenez.ScreenEz;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import net.zaldavik.android.AlertInfoActivityNew;
import net.zaldavik.android.AnalyticsHelper;
import net.zaldavik.android.CheckInActivity;
import net.zaldavik.android.CheckInDetailActivityNew;
import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.CommonSettingActivityNew;
import net.zaldavik.android.GeofenceGridActivityNew;
import net.zaldavik.android.MembersListMultipurposeActivityNew;
import net.zaldavik.android.R;
import net.zaldavik.android.adapters.LinearLayoutManagerWrapper;
import net.zaldavik.android.adapters.OnSwipeTouchListener;
import net.zaldavik.android.adapters.TimelineAdapter;
import net.zaldavik.android.billingV3.BillingManager;
import net.zaldavik.android.billingV3.PurchaseStatus;
import net.zaldavik.android.billingV3.RegisterStatus;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.fastscroller.FastScrollerBuilder;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.ZaldavikStartup;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.msg.ui.AbMenu;
import net.zaldavik.android.msg.ui.AbMenuAdapter;
import net.zaldavik.android.protocol.Alert;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.Connectivity;

/**
 * Alert timeline for the selected family, with All, Place, Speed and Panic tabs, paged loading
 * from SMSHISTORY, a family picker in the action bar and billing callbacks. The activity field is
 * static and shared by every instance. It is set in onCreate and onCreateView and cleared in
 * onDestroyView and onDestroy, so the static helpers below need an attached fragment.
 */
public class AlertFragment extends Fragment implements View.OnClickListener, ActionBar.OnNavigationListener, PurchaseStatus, RegisterStatus {
    public static FragmentActivity activity;
    /**
     * True from onResume until onPause. The constructor starts it false, and onCreate shows the
     * progress dialog only when it is already true.
     */
    public boolean isResumed;
    /**
     * Passed to TimelineAdapter.loadAlerts on every later page. Only the Place, Speed and Panic
     * tabs set it true.
     */
    public boolean isTabFiltered;
    /**
     * True only while the Place tab is selected, and it decides whether the check-in menu item is
     * visible.
     */
    public boolean isPlaceFilter;
    /**
     * True once the filter dialog has been applied. It switches the filter icon to close, and the
     * next tap on that item clears the filter.
     */
    public boolean isFiltered;
    public RecyclerView recyclerView;
    public TimelineAdapter timelineAdapter;
    public LinearLayoutManagerWrapper layoutManager;
    public TextView emptyView;
    public ProgressDialog progressDialog;
    /**
     * WHERE fragments rebuilt by buildSelections. reloadAlerts pastes them straight into its
     * selection, so each must stay a valid SQL boolean expression or be left empty.
     */
    public String placeSelection = "";
    public String familySelection = "";
    public String memberSelection = "";
    public DatabaseInterface database = null;
    public Handler handler = null;
    public Cursor cursor;
    /**
     * Paging bounds in epoch milliseconds. reloadAlerts asks for rows below olderThanTime when
     * paging down and above newerThanTime when new alerts arrive. After each load it resets both
     * from the oldest and newest rows the adapter holds.
     */
    public long olderThanTime = System.currentTimeMillis();
    public long newerThanTime = System.currentTimeMillis();
    /**
     * Set by the SMS handler so the next reloadAlerts fetches newer rows and puts them on top.
     * reloadAlerts clears it right after inserting them.
     */
    public boolean hasNewAlerts = false;
    /**
     * Holds one of All, place, speed, panic, filteredPlace or check-in. The menu, the delete
     * message and the delete handler all branch on these exact strings, so a new value needs a
     * case in each.
     */
    public String currentFilter;
    /**
     * Id of the tab now styled as active. selectTab compares against it to ignore a repeat
     * selection.
     */
    public int currentTabId;
    public View rootView;
    public AdView adView;
    /**
     * Static, so it is shared across instances. It decides whether the delete-all menu item shows.
     */
    public static boolean hasAlerts;
    public TextView tabAll, tabPlace, tabSpeed, tabPanic;
    /**
     * Static. Each onCreateView replaces it and onDestroy releases it.
     */
    public static BillingManager billingManager;
    /**
     * Set when purchases arrive. While it is true, onResume shows the verifying dialog and
     * onRegistered reloads the list from scratch.
     */
    public boolean isVerifying;
    public AlertDialog verifyDialog;
    public LinearLayout bannerLayout;
    public ImageView bannerIcon;
    public TextView bannerTitle;
    public TextView bannerMessage;
    public MaterialButton bannerButton;

    /**
     * Tabs run All, Place, Speed, Panic. A right swipe moves one tab back and a left swipe one tab
     * forward, stopping at both ends. For example, Speed with a right swipe gives Place and with a
     * left swipe gives Panic, while All with a right swipe stays All. An id outside the four gives
     * Speed on a right swipe and stays unchanged on a left swipe.
     */
    public static int resolveTabId(int currentId, boolean isRight) {
        if (currentId == R.id.tab_all) {
            return isRight ? R.id.tab_all : R.id.tab_place;
        }
        if (currentId == R.id.tab_place) {
            return isRight ? R.id.tab_all : R.id.tab_speed;
        }
        if (currentId == R.id.tab_speed) {
            return isRight ? R.id.tab_place : R.id.tab_panic;
        }
        if (currentId == R.id.tab_panic) {
            return isRight ? R.id.tab_speed : R.id.tab_panic;
        }
        return isRight ? R.id.tab_speed : currentId;
    }

    public AlertFragment() {
        isResumed = false;
    }

    /**
     * Shared by the swipe listeners on the list and on the root view. At either end resolveTabId
     * returns the current tab, so selectTab returns at once and nothing changes.
     */
    public static void onTabSwipe(final AlertFragment fragment, final boolean isSwipeRight) {
        int current = fragment.currentTabId;
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "currentTabId :: " + current + "isSwipeRight :: " + isSwipeRight);
        fragment.selectTab(resolveTabId(current, isSwipeRight));
    }

    /**
     * Loads the alert history cursor in the background.
     */
    public class GeofenceLayoutTask extends
            AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            // Same column list that reloadAlerts reads.
            String[] columns = new String[]{
                    "_id", "_number",
                    "time", "_text",
                    "_type", "_msgtype", "_placeid"
            };
            // Matches only rows stamped later than the moment the task runs.
            String selection = "time" + ">" + System.currentTimeMillis();


            // alerthistoryfp must hold an integer string, or Integer.parseInt throws
            // NumberFormatException.
            int alertHistoryMonth = Integer.parseInt(Config.getString("alerthistoryfp"));

            long alertMillis = System.currentTimeMillis() - ((long) alertHistoryMonth * (long) (1000 * 60 * 60 * 24));
            String minTime = "" + alertMillis;
            String maxTime = "" + System.currentTimeMillis();
            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.DEBUG, "Geofence Alert :: maxTime : " + maxTime + " , minTime : " + minTime);

            // Newest rows first, the same order the timeline uses.
            String sortOrder = "time" + " DESC";

            Cursor cursor = null;
            cursor = DatabaseInterface.query("SMSHISTORY",
                    columns, selection, null, sortOrder);
            return cursor;
        }

        @Override
        protected void onPostExecute(final Cursor cursorInner) {
            super.onPostExecute(cursorInner);

        }
    }

    /**
     * Sets the banner's visibility and, only when that leaves it visible, fills the icon, title,
     * message and button text. The button's action is picked by comparing title with the
     * mon_alerts, speed_alerts and panic_alerts strings, so any other title gives a button that
     * does nothing. Callers hiding the banner pass nulls; that is harmless because no listener is
     * bound on that path.
     */
    public void showBanner(int visibility, final String title, int imageId,
                           String message, String span) {
        bannerLayout.setVisibility(visibility);
        if (bannerLayout.getVisibility() == View.VISIBLE) {

            bannerIcon.setImageResource(imageId);
            bannerTitle.setText(title);
            bannerMessage.setText(message);
            bannerButton.setText(span);
            bannerButton.setOnClickListener((View btnView) -> {
                if (title.equals(getResources().getString(R.string.mon_alerts))) {
                    // The geofence grid screen is told it was opened from the alert history
                    // through the fromWhere extra.
                    Intent intent2 = new Intent(requireActivity(), GeofenceGridActivityNew.class);
                    intent2.putExtra("fromWhere", "AlertHistory");
                    startActivity(intent2);

                } else if (title.equals(getResources().getString(R.string.speed_alerts))) {

                    // In admin mode the admin settings list opens directly. Otherwise it opens
                    // only after the password dialog below and sendAuthRequest succeed.
                    if (ChildSettingPreference.isAdminMode()) {
                        Intent intentData = new Intent(requireActivity(), MembersListMultipurposeActivityNew.class);
                        intentData.putExtra(FamilyContant.EXTRA_KEY, "AdminSettings");
                        startActivity(intentData);
                    } else {
                        final boolean hasAlerts = AlertFragment.hasAlerts;

                        View adminPassDialog = LayoutInflater.from(requireActivity()).inflate(R.layout.activity_admin_password, null);
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
                        builder.setView(adminPassDialog);

                        EditText passwordField = adminPassDialog.findViewById(R.id.passwrd);
                        Button cancel = adminPassDialog.findViewById(R.id.cancel);
                        Button save = adminPassDialog.findViewById(R.id.save);
                        TextView userTextView = adminPassDialog.findViewById(R.id.un);
                        TextView dialogTitle = adminPassDialog.findViewById(R.id.txtTitle);
                        TextView passwordInfo = adminPassDialog.findViewById(R.id.passwordInfo);
                        TextInputLayout inputLayout = adminPassDialog.findViewById(R.id.txtLayPassword);

                        dialogTitle.setText(getString(R.string.enter_password));
                        passwordInfo.setVisibility(View.GONE);
                        userTextView.setText(Config.getString("emailid"));
                        save.setText(getString(R.string.sign_in));
                        passwordField.setSingleLine(true);
                        passwordField.setHint(getString(R.string.enter_password));
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());

                        // The dialog uses the layout's own Save and Cancel buttons rather than
                        // dialog buttons. Only these handlers, or a normal cancel of the dialog,
                        // close it.
                        AlertDialog dialog = builder.create();

                        save.setOnClickListener((View legalView) -> {
                            // Hides the keyboard before reading the field. The static activity
                            // serves for the input method service and the connectivity checks, so
                            // it must still be set when Save is tapped.
                            InputMethodManager getInputM = (InputMethodManager) activity
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            getInputM.hideSoftInputFromWindow(
                                    passwordField.getWindowToken(),
                                    0);
                            String enteredPassword = passwordField.getText().toString();
                            if (!TextUtils.isEmpty(enteredPassword)) {
                                // The entered password is stored before any request starts. The
                                // dialog is dismissed after any non-empty entry, whether or not a
                                // request was sent.
                                Config.putString("adminpassword", enteredPassword);
                                // No request is made when ZaldavikStartup.instance is null. When
                                // the device is offline, the no-internet dialog shows instead.
                                if (ZaldavikStartup.instance != null) {
                                    if (Connectivity.isConnected(activity)) {
                                        new sendAuthRequest().execute();
                                    } else {
                                        Helper.showSettingsDialog(activity);
                                    }
                                }
                                dialog.dismiss();
                            } else {
                                // An empty entry keeps the dialog open and marks the field with
                                // the error text and a red outline.
                                String err = getString(R.string.password_required);
                                inputLayout.setError(err);
                                inputLayout.setBoxStrokeColor(
                                        ContextCompat.getColor(activity, R.color.red)
                                );
                            }
                        });

                        cancel.setOnClickListener((View cancelView) -> dialog.dismiss());
                        dialog.show();
                    }

                } else if (title.equals(getResources().getString(R.string.panic_alerts))) {
                    // Opens the common settings screen with op 898 as an int extra, for the panic
                    // setup button.
                    Intent intentSetting = new Intent(getActivity(), CommonSettingActivityNew.class)
                            .putExtra("op", 898);
                    startActivity(intentSetting);
                }
            });
        }
    }

    /**
     * Dismisses the progress dialog that onCreate may have shown. The finally block clears the
     * field on every path, including when the activity is gone or dismiss throws, so a second call
     * does nothing.
     */
    public void dismissLoadingDialog() {
        try {
            // don't touch dialogs while activity is invalid
            if (Helper.isActivityGone(activity)) return;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            progressDialog = null;
        }
    }

    /**
     * ALERT_TYPE is always geofence here, and the caller's type travels as SPEED_TYPE instead.
     * reloadAlerts' click listener routes every type other than checkin and Panic here. Needs the
     * static activity to be set.
     */
    public static void openAlertInfo(final AlertFragment fragment, long id, String uuid, String type) {
        Intent intentNoti = new Intent(activity, AlertInfoActivityNew.class);
        intentNoti.putExtra("ALERT_ID", id);
        intentNoti.putExtra("ALERT_TYPE", "geofence");
        intentNoti.putExtra("MEMBER_UUID", uuid);
        intentNoti.putExtra("SPEED_TYPE", type);
        activity.startActivity(intentNoti);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Opens the detail screen for a check-in or a panic alert. notification goes under EXTRA_KEY,
     * and callers pass "ZaldaVikNotificationCheckin" or "Panic". h is sent as the accuracy extra.
     * The intent is built on the app context but started from the attached activity.
     */
    public static void openCheckInDetail(final AlertFragment fragment, String notification, double latitude, double longitude, float h, long time, String sender, String address, String uuid) {
        Intent intentNoti = new Intent(FamilyContant.appContext, CheckInDetailActivityNew.class);
        intentNoti.putExtra(FamilyContant.EXTRA_KEY, notification);
        intentNoti.putExtra("latitude", latitude);
        intentNoti.putExtra("longitude", longitude);
        intentNoti.putExtra("accuracy", h);
        intentNoti.putExtra("sender", sender);
        intentNoti.putExtra("notificationTime", time);
        intentNoti.putExtra("address", address);
        intentNoti.putExtra("uuid", uuid);
        activity.startActivity(intentNoti);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Queries one page of up to 20 SMSHISTORY rows for the active family and merges it into the
     * list. When no adapter exists it builds TimelineAdapter from the cursor and wires clicks and
     * swipes. Later calls hand the cursor to loadAlerts and announce only the inserted range.
     * Every call ends by moving olderThanTime and newerThanTime to the oldest and newest rows
     * held, so each call continues where the last one stopped.
     */
    public void reloadAlerts() {
        String[] columns = new String[]{
                "_id", "_number",
                "time", "_text",
                "_type", "_msgtype", "_placeid"
        };

        // alerthistoryfp counts days. For example, 30 gives 30 × 86,400,000 = 2,592,000,000 ms, so
        // minTime is now minus 30 days. The day constant fits in an int, and the product is taken
        // in long so large settings do not overflow. parseInt throws if the setting is not an
        // integer.
        int alertHistoryMonth = Integer.parseInt(Config.getString("alerthistoryfp"));

        long alertMillis = System.currentTimeMillis() - ((long) alertHistoryMonth * (long) (1000 * 60 * 60 * 24));
        String minTime = "" + alertMillis;
        String maxTime = "" + System.currentTimeMillis();
        String selectionGeofence = "";
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "Geofence Alert :: maxTime : " + maxTime + " , minTime : " + minTime);
        // After the first load the upper bound becomes the adapter's lastRefreshTime. The SMS
        // handler and delete-all set that to the moment they run, so every query stops at the last
        // refresh.
        if (timelineAdapter != null)
            maxTime = timelineAdapter.lastRefreshTime;
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "Geofence Alert :: maxTime : " + maxTime + " , minTime : " + minTime);
        // With no places, the geofence term stays empty and only the check-in, speed and panic
        // terms remain.
        if (!TextUtils.isEmpty(placeSelection)) {

            // A place alert must name one of the family's places, come from a member, be an in or
            // out message and fall inside the time window.
            selectionGeofence = "((" + placeSelection + ") and (" + memberSelection + ") and (_msgtype='in' or _msgtype='out') and (time>=" + minTime + " and time<" + maxTime + ") ) ";

        }
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "final selectionGeofence :: " + selectionGeofence);
        // Check-ins test familySelection, so rows whose _number is the family id itself also
        // qualify. The speed and panic terms use memberSelection only.
        String selectionCheckIn = "((" + familySelection + ") and (_msgtype='checkin' and (time>=" + minTime + " and time<" + maxTime + ") ))";
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "final selectionCheckIn :: " + selectionCheckIn);
        String selectionPlaceNCheckIn = "_familyid" + "=" + Config.getFamilyId() + " and (" + selectionGeofence + "or " + selectionCheckIn + ")";
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "final selectionPlaceNCheckIn :: " + selectionPlaceNCheckIn);
        // An empty geofence term would leave "( or ..." in the SQL, so that case wraps only the
        // check-in term under the family id.
        if (!TextUtils.isEmpty(selectionGeofence)) {
            selectionGeofence = "_familyid" + "=" + Config.getFamilyId() + " and (" + selectionGeofence + "or " + selectionCheckIn + ")";
        } else {
            selectionGeofence = "_familyid" + "=" + Config.getFamilyId() + " and (" + selectionCheckIn + ")";
        }
        String selectionMemberSpeed = "((" + memberSelection + ") and (_msgtype='speed' and (time>=" + minTime + " and time<" + maxTime + ")))";
        String selectionMemberPanic = "(_familyid" + "=" + Config.getFamilyId() + " and (" + memberSelection + ") and (time>=" + minTime + " and time<" + maxTime + ") and (_msgtype='Panic'))";
        // The outer family test also bounds the speed term, which has no family condition of its
        // own. The whole expression is in parentheses, so the time bound appended next applies to
        // every term.
        String selection = "(" + "_familyid" + "=" + Config.getFamilyId() + " and (" + selectionGeofence + " or " + selectionMemberSpeed + " or " + selectionMemberPanic + "))";
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "final selection :: " + selection);
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "Reloading data lasttimeitem :: " + olderThanTime);
        // New-alert mode fetches rows after newerThanTime, and paging mode fetches rows before
        // olderThanTime. Both sort newest first and cap at 20 by appending limit to the sort
        // order. Example: with the newest row at 900 and the oldest at 500, new alerts ask for
        // time>900 and the next page asks for time<500.
        if (hasNewAlerts) {
            selection += " AND " + "time" + ">" + newerThanTime;
            cursor = database.query("SMSHISTORY",
                    columns, selection, null, "time" + " DESC" + " limit 20");
        } else {
            selection += " AND " + "time" + "<" + olderThanTime;
            cursor = database.query("SMSHISTORY",
                    columns, selection, null, "time" + " DESC" + " limit 20");
        }
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "final selection cursor count :: " + cursor.getCount());
        int count = 0;
        if (timelineAdapter != null) {
            // previousCount marks where a page of older rows begins, and count is how many rows
            // loadAlerts added. Example: 20 rows held and a page adding 20 more gives
            // notifyItemRangeInserted(20, 20). A count of 0 notifies nothing.
            int previousCount = timelineAdapter.getItemCount();
            int startPos = 0;
            startPos = previousCount;
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "isNewAlert :: " + hasNewAlerts);
            timelineAdapter.loadAlerts(cursor, true, currentFilter, isTabFiltered, hasNewAlerts);
            count = timelineAdapter.getItemCount() - previousCount;
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Reloading data itemcount :: " + count + " startPosition :: " + startPos);
            // New alerts go to the top, so their range starts at 0. The list scrolls there even
            // when nothing was added, and clearing the flag returns the next call to paging older
            // rows.
            if (hasNewAlerts) {
                if (count > 0)
                    timelineAdapter.notifyItemRangeInserted(0, count);
                recyclerView.scrollToPosition(0);
                hasNewAlerts = false;
            } else if (count > 0)
                timelineAdapter.notifyItemRangeInserted(startPos, count);

        } else {
            // First load: the adapter is built straight from the cursor.
            timelineAdapter = new TimelineAdapter(activity, cursor, this);
            // With no places and no rows, the geofence setup banner replaces the empty text.
            // Otherwise the banner hides and the no-alert text shows only for an empty list.
            if (!Helper.hasPlaces() && (timelineAdapter == null || timelineAdapter.getItemCount() <= 0)) {
                emptyView.setVisibility(View.GONE);
                showBanner(View.VISIBLE, getResources().getString(R.string.mon_alerts), R.drawable.ic_sms_alert,
                        getResources().getString(R.string.no_member_alerts), getResources().getString(R.string.create_geofence));
            } else {
                showBanner(View.GONE, null, 0, null, null);
                emptyView.setVisibility(timelineAdapter != null && timelineAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                emptyView.setText(getString(R.string.no_alert));
            }

            if (timelineAdapter != null) {
                recyclerView.setAdapter(timelineAdapter);
                if (LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.DEBUG, "timelineAdapter :: " + emptyView.getVisibility());
                // hasAlerts comes from this first page. Rebuilding the menu makes
                // onCreateOptionsMenu show or hide delete-all from it.
                hasAlerts = timelineAdapter.getItemCount() > 0;
                activity.invalidateOptionsMenu();
                // A checkin row opens the detail screen with the row's own coordinates. A Panic
                // row uses the LatLng argument and prefers accuracyLabel, falling back to
                // accuracyStr when the label is empty. Every other type opens the alert info
                // screen. Any exception, such as Float.parseFloat on a non-numeric accuracy, is
                // logged and the tap then does nothing.
                timelineAdapter.itemClickListener = (type, lat, lon, accuracyStr, timestamp, title, address, location, accuracyLabel, alertId, uuid) -> {
                    try {
                        if (type.equalsIgnoreCase("checkin")) {
                            openCheckInDetail(this, "ZaldaVikNotificationCheckin", lat, lon,
                                    Float.parseFloat(accuracyStr), timestamp, title, address, uuid);

                        } else if (type.equalsIgnoreCase("Panic")) {
                            openCheckInDetail(this, "Panic", location.latitude, location.longitude,
                                    Float.parseFloat(accuracyLabel.isEmpty() ? accuracyStr : accuracyLabel),
                                    timestamp, title, address, uuid);
                        } else {
                            openAlertInfo(this, alertId, uuid, type);
                        }
                    } catch (Exception e) {
                        LogWriter.logException(e);
                    }
                };

                // The list and the root view each get a swipe listener that calls onTabSwipe:
                // right for the previous tab, left for the next.
                OnSwipeTouchListener swipeTouchListener = new OnSwipeTouchListener(activity) {
                    @Override
                    public void onSwipeRight() {
                        onTabSwipe(AlertFragment.this, true);
                    }

                    @Override
                    public void onSwipeLeft() {
                        onTabSwipe(AlertFragment.this, false);
                    }
                };

                recyclerView.setOnTouchListener(swipeTouchListener);
                rootView.setOnTouchListener(new OnSwipeTouchListener(activity) {
                    @Override
                    public void onSwipeRight() {

                        onTabSwipe(AlertFragment.this, true);
                    }

                    @Override
                    public void onSwipeLeft() {

                        onTabSwipe(AlertFragment.this, false);
                    }
                });
            }
        }
        // rows is newest first, so its last entry sets olderThanTime and its first sets
        // newerThanTime. rows can hold entries that are not Alert; when the end entry is not one,
        // or rows is empty, the bound falls back to now.
        if (timelineAdapter != null) {
            ArrayList<?> rows = timelineAdapter.rows;

            olderThanTime = (!rows.isEmpty() && rows.get(rows.size() - 1) instanceof Alert)
                    ? ((Alert) rows.get(rows.size() - 1)).time
                    : System.currentTimeMillis();

            newerThanTime = (!rows.isEmpty() && rows.get(0) instanceof Alert)
                    ? ((Alert) rows.get(0)).time
                    : System.currentTimeMillis();
        }

    }


    /**
     * Positions at or beyond maxfamilyfp are refused: the upgrade dialog shows and the picker
     * moves back to the active family. Example: with maxfamilyfp 2, positions 0 and 1 switch and
     * position 2 is refused. maxfamilyfp must be an integer string for parseInt.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        int maxFamilyFP = Integer.parseInt(Config.getString("maxfamilyfp"));
        if (itemPosition >= maxFamilyFP) {
            Helper.showPremiumDialog(requireActivity(), R.drawable.ic_logo,
                    getResources().getString(R.string.upgrade_version_msg));
            // Reset UI to actual selection
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setSelectedNavigationItem(DatabaseInterface.getFamilyList(1).indexOf(Config.getFamilyId()));
            return true;
        }
        // Positions past the end of the id list are ignored.
        if (itemPosition >= DatabaseInterface.getFamilyList(1).size()) {
            return true;
        }

        String newFamilyId = (String) DatabaseInterface.getFamilyList(1).get(itemPosition);
        if (newFamilyId.equals(Config.getFamilyId())) {
            return true; // Already selected
        }

        // Switch family
        Boolean state = DatabaseInterface.changeActiveFamily(newFamilyId);
        // Selections are rebuilt for the new family, and dropping the adapter sends reloadAlerts
        // down its first-load path with fresh paging bounds. Filters are reset before selectTab,
        // which returns at once if All is already the current tab.
        buildSelections();
        timelineAdapter = null;
        olderThanTime = System.currentTimeMillis();
        isTabFiltered = false;
        isFiltered = false;
        isPlaceFilter = false;
        hasAlerts = false;
        selectTab(R.id.tab_all);
        activity.invalidateOptionsMenu();

        reloadAlerts();

        // After the switch, a second upgrade prompt appears when changeActiveFamily returned true
        // and the family limit check reports it.
        if (state && Helper.isFamilyLimitReached("should")) {
            Helper.showPremiumDialog(requireActivity(), R.drawable.ic_logo,
                    getResources().getString(R.string.upgrade_version_msg));
        }

        return true;
    }


    @Override
    public void onPurchasesReceived() {
        // Marks a verification in progress. onResume shows the verifying dialog from this flag,
        // and onRegistered or onPurchaseFailed ends it.
        isVerifying = true;
        activity.setResult(Activity.RESULT_OK);
    }

    @Override
    public void onPurchaseFailed() {
        // isVerifying is cleared only when the verifying dialog is showing; the activity result is
        // set to canceled either way.
        if (verifyDialog != null && verifyDialog.isShowing()) {
            verifyDialog.cancel();
            isVerifying = false;
        }
        activity.setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onRegistered() {
        // The work runs on the UI thread because it touches dialogs and views. After a
        // verification, dropping the adapter and resetting olderThanTime make reloadAlerts rebuild
        // the list from the newest rows.
        activity.runOnUiThread(() -> {
            activity.setResult(Activity.RESULT_OK);

            if (isVerifying) {
                if (verifyDialog != null && verifyDialog.isShowing()) {
                    verifyDialog.cancel();
                    isVerifying = false;
                }
                timelineAdapter = null;
                olderThanTime = System.currentTimeMillis();
                reloadAlerts();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each of the four tab views passes its own id to selectTab, and any other view id is
        // ignored.
        switch (v.getId()) {
            case R.id.tab_all:
                selectTab(R.id.tab_all);
                break;
            case R.id.tab_place:
                selectTab(R.id.tab_place);
                break;
            case R.id.tab_speed:
                selectTab(R.id.tab_speed);
                break;
            case R.id.tab_panic:
                selectTab(R.id.tab_panic);
                break;
        }
    }


    /**
     * Switches the visible alert set and restyles all four tabs, returning at once for a repeat of
     * the current tab. Each case sets the filter flags and currentFilter first, so the menu
     * rebuilt at the end matches them. With no adapter yet, only the flags, the empty text and the
     * styling change. Example: Place sets isPlaceFilter, which makes onCreateOptionsMenu show the
     * check-in item and the filter item.
     */
    public void selectTab(int nextTabId) {
        if (nextTabId == currentTabId) return;
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "nextTabId :: " + nextTabId);
        switch (nextTabId) {
            case R.id.tab_all:
                isPlaceFilter = false;

                isTabFiltered = false;
                currentFilter = "All";

                if (timelineAdapter != null) {
                    // All turns filtering off, empties filteredAlerts and rebuilds rows from
                    // allAlerts before notifying the list.
                    timelineAdapter.filterActive = false;
                    timelineAdapter.filteredAlerts.clear();
                    timelineAdapter.buildRows(timelineAdapter.allAlerts);
                    timelineAdapter.dispatchDiff(timelineAdapter.rows);
                    timelineAdapter.notifyDataSetChanged();
                    // Without places, the geofence setup banner stands in for the empty text even
                    // on the All tab.
                    if (Helper.hasPlaces()) {
                        showBanner(View.GONE, null, 0, null, null);
                        if (timelineAdapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    } else {
                        emptyView.setVisibility(View.GONE);
                        showBanner(View.VISIBLE, getResources().getString(R.string.mon_alerts), R.drawable.ic_sms_alert,
                                getResources().getString(R.string.no_member_alerts), getResources().getString(R.string.create_geofence));
                    }

                }

                tabAll.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_rect_active));
                tabPlace.setBackground(null);
                tabSpeed.setBackground(null);
                tabPanic.setBackground(null);
                tabAll.setTextColor(getResources().getColor(R.color.white));
                tabPlace.setTextColor(getResources().getColor(R.color.black_54));
                tabSpeed.setTextColor(getResources().getColor(R.color.black_54));
                tabPanic.setTextColor(getResources().getColor(R.color.black_54));
                break;


            case R.id.tab_place:
                isPlaceFilter = true;
                isTabFiltered = true;
                currentFilter = "place";
                if (timelineAdapter != null) {
                    // Calls filterInAndOutAlerts with both flags true, the same call the filter
                    // dialog makes when both checkboxes are ticked.
                    timelineAdapter.filterInAndOutAlerts(true, true);

                    if (!Helper.hasPlaces()) {
                        emptyView.setVisibility(View.GONE);
                        showBanner(View.VISIBLE, getResources().getString(R.string.mon_alerts), R.drawable.ic_sms_alert,
                                getResources().getString(R.string.no_member_alerts), getResources().getString(R.string.create_geofence));
                    } else {

                        showBanner(View.GONE, null, 0, null, null);
                        if (timelineAdapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                }
                tabAll.setBackground(null);
                tabPlace.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_rect_active));
                tabSpeed.setBackground(null);
                tabPanic.setBackground(null);
                tabAll.setTextColor(getResources().getColor(R.color.black_54));
                tabPlace.setTextColor(getResources().getColor(R.color.white));
                tabSpeed.setTextColor(getResources().getColor(R.color.black_54));
                tabPanic.setTextColor(getResources().getColor(R.color.black_54));
                break;

            case R.id.tab_speed:
                isPlaceFilter = false;
                isTabFiltered = true;
                currentFilter = "speed";
                // Speed hides the empty text in every case, and an empty result shows the speed
                // setup banner instead.
                emptyView.setVisibility(View.GONE);
                if (timelineAdapter != null) {

                    timelineAdapter.showSpeedAlerts();
                    if (timelineAdapter.getItemCount() == 0) {
                        showBanner(View.VISIBLE, getResources().getString(R.string.speed_alerts), R.drawable.ic_speed_alert,
                                getResources().getString(R.string.no_speed_alerts), getResources().getString(R.string.setup_speed_alert));
                    } else {
                        showBanner(View.GONE, null, 0, null, null);
                    }
                }
                tabAll.setBackground(null);
                tabPlace.setBackground(null);
                tabSpeed.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_rect_active));
                tabPanic.setBackground(null);
                tabAll.setTextColor(getResources().getColor(R.color.black_54));
                tabPlace.setTextColor(getResources().getColor(R.color.black_54));
                tabSpeed.setTextColor(getResources().getColor(R.color.white));
                tabPanic.setTextColor(getResources().getColor(R.color.black_54));
                break;
            case R.id.tab_panic:
                isPlaceFilter = false;
                isTabFiltered = true;
                currentFilter = "panic";
                // As with Speed, the panic setup banner stands in for the empty text when nothing
                // matches.
                emptyView.setVisibility(View.GONE);
                if (timelineAdapter != null) {

                    timelineAdapter.showPanicAlerts();
                    if (timelineAdapter.getItemCount() == 0) {
                        showBanner(View.VISIBLE, getResources().getString(R.string.panic_alerts), R.drawable.ic_panic,
                                getResources().getString(R.string.no_panic_alerts), getResources().getString(R.string.setup_cont_disp_url));
                    } else {
                        showBanner(View.GONE, null, 0, null, null);
                    }
                }
                tabAll.setBackground(null);
                tabPlace.setBackground(null);
                tabSpeed.setBackground(null);
                tabPanic.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_rect_active));
                tabAll.setTextColor(getResources().getColor(R.color.black_54));
                tabPlace.setTextColor(getResources().getColor(R.color.black_54));
                tabSpeed.setTextColor(getResources().getColor(R.color.black_54));
                tabPanic.setTextColor(getResources().getColor(R.color.white));
                break;
        }

        // Recorded after the switch so the early return compares against the tab now shown. The
        // menu rebuild then picks up the new filter flags.
        currentTabId = nextTabId;
        activity.invalidateOptionsMenu();
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Takes the activity and resets paging and filter state before buildSelections reads the
        // active family.
        activity = getActivity();
        olderThanTime = System.currentTimeMillis();
        isTabFiltered = false;
        isFiltered = false;
        isPlaceFilter = false;
        hasAlerts = false;
        setHasOptionsMenu(true);


        database = DatabaseInterface.getInstance();
        buildSelections();

        // The progress dialog shows only when isResumed is already true at this point.
        if (isResumed) {
            progressDialog = Helper.createProgressDialog(activity);
            if (!progressDialog.isShowing())
                progressDialog.show();
        }
        // The handler is bound to the creating thread's looper and handed to SmsBroadcastReceiver
        // from onStart until onPause. Message what 1 sets lastRefreshTime to now and requests new
        // alerts, so reloadAlerts fetches rows between newerThanTime and that moment and puts them
        // on top. It needs an adapter, which exists once onCreateView has loaded the first page.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.INFO, "BlockedSMSLogListView: Handler Msg: " + msg.what);

                if (msg.what == 1) {
                    timelineAdapter.lastRefreshTime = "" + System.currentTimeMillis();
                    hasNewAlerts = true;
                    reloadAlerts();

                }


            }
        };
    }

    /**
     * Builds "_placeid='p1' or _placeid='p2' " from the family's places, quoting each id with
     * sqlEscapeString. A null or empty list leaves placeSelection empty, which drops place alerts
     * from reloadAlerts. The selections are rebuilt for the active family on creation and on
     * every family switch.
     */
    private void buildSelections() {
        // All three are reset first, so a family with no places or members keeps no terms from the
        // previous family.
        placeSelection = "";
        familySelection = "";
        memberSelection = "0";
        ArrayList<Place> placeList = GetPlaces.getPlaces(Config.getFamilyId());
        if (placeList != null) {
            LogWriter.log(Log.DEBUG, "places size : " + placeList.size());
            for (int listPos = 0; listPos < placeList.size(); listPos++) {
                Place selectedPlace = placeList.get(listPos);
                // Each place's address value is what gets matched against _placeid.
                String placeID = selectedPlace.address;

                if (listPos == 0) {
                    placeSelection = "_placeid=" + DatabaseUtils.sqlEscapeString(placeID);
                } else {
                    placeSelection = placeSelection + " or _placeid="
                            + DatabaseUtils.sqlEscapeString(placeID) + " ";
                }
            }
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Selection Place :: " + placeSelection);

        }
        // memberSelection matches member numbers only. familySelection also starts with the family
        // id as a _number. With family f and members m1 and m2, memberSelection matches m1 or m2,
        // and familySelection matches f, m1 or m2. A null list leaves familySelection empty, and a
        // null or empty list leaves memberSelection as 0, which matches no row.
        ArrayList<Member> memberList = GetFamilyMembers.getMemberList(Config
                .getFamilyId());
        if (memberList != null) {
            familySelection = "_number=" + DatabaseUtils.sqlEscapeString(Config.getFamilyId());
            LogWriter.log(Log.DEBUG, "members size : " + memberList.size());
            for (int listPos = 0; listPos < memberList.size(); listPos++) {
                Member m = memberList.get(listPos);
                // Each member's uuid is what gets matched against _number.
                String number = m.uuid;
                String quotedNumber = DatabaseUtils.sqlEscapeString(number);
                if (listPos == 0) {
                    memberSelection = "_number=" + quotedNumber;
                } else {
                    memberSelection = memberSelection + " or _number=" + quotedNumber + " ";
                }
                familySelection = familySelection + " or _number=" + quotedNumber + " ";
            }
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Selection Member :: " + memberSelection);

        }
    }

    // =========================================================================
// Options Menu
// =========================================================================
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Delete All: show only when alerts exist
        inflater.inflate(R.menu.alert_menu, menu);
        // hasAlerts and isPlaceFilter are updated before each invalidateOptionsMenu call, so every
        // rebuild shows their latest values. currentFilter must be non-null here; onCreateView
        // sets it to All.
        menu.findItem(R.id.action_delete_all).setVisible(hasAlerts);
        // isPlaceFilter is true only on the Place tab, so the check-in action appears only there.
        menu.findItem(R.id.action_check_in).setVisible(isPlaceFilter);
        // Filter applies to Place tab (and check-in alerts)
        if (currentFilter.equals("filteredPlace") || currentFilter.equals("place")
                || currentFilter.equals("check-in")) {
            menu.findItem(R.id.action_filter).setVisible(true);
        } else {
            menu.findItem(R.id.action_filter).setVisible(false);
        }

        // Filter active state
        menu.findItem(R.id.action_filter).setIcon(
                isFiltered ? R.drawable.ic_close_24px : R.drawable.ic_filter_list_24px
        );

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called when the fragment will create its view
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflates the layout, wires the toolbar family picker and tab bar, then loads the first
        // page through reloadAlerts. Scroll paging, ads and billing are attached after that.
        // Without an activity it returns the bare layout with nothing wired.
        rootView = inflater.inflate(R.layout.fragment_alerts_modern, container, false);
        activity = getActivity();
        if (activity == null)
            return rootView;
        recyclerView = rootView.findViewById(R.id.alerts_recycler_view);
        MaterialToolbar toolbar = rootView.findViewById(R.id.profile_toolbar);
        emptyView = rootView.findViewById(R.id.txtEmptyView);
        bannerLayout = rootView.findViewById(R.id.emptyStateBanner);
        bannerIcon = rootView.findViewById(R.id.bannerIcon);
        bannerTitle = rootView.findViewById(R.id.bannerTitle);
        bannerMessage = rootView.findViewById(R.id.bannerMessage);
        bannerButton = rootView.findViewById(R.id.bannerButton);
        LinearLayout tabContainer = rootView.findViewById(R.id.tab_container);
        tabAll = rootView.findViewById(R.id.tab_all);
        tabPlace = rootView.findViewById(R.id.tab_place);
        tabSpeed = rootView.findViewById(R.id.tab_speed);
        tabPanic = rootView.findViewById(R.id.tab_panic);

        layoutManager = new LinearLayoutManagerWrapper(RecyclerView.VERTICAL);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        if (itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(layoutManager);
        // From API 23 on, the status bar takes bar_background with dark icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            WindowInsetsControllerCompat windowInsetsController =
                    new WindowInsetsControllerCompat(window, window.getDecorView());
            windowInsetsController.setAppearanceLightStatusBars(true);
            window.setStatusBarColor(getResources().getColor(R.color.bar_background));
        }

        // ActionBar
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

// Set background after ActionBar is initialized
        MaterialShapeDrawable drawable = new MaterialShapeDrawable();
        drawable.setTint(activity.getResources().getColor(R.color.bar_background));

// Create new ShapeAppearanceModel and apply bottom left and right rounded corners
        ShapeAppearanceModel shapeAppearanceModel = drawable
                .getShapeAppearanceModel()
                .toBuilder()
                .setBottomRightCorner(CornerFamily.ROUNDED, 40)
                .setBottomLeftCorner(CornerFamily.ROUNDED, 40)
                .build();

        drawable.setShapeAppearanceModel(shapeAppearanceModel);
        toolbar.setBackground(drawable);

        // Every family entry shares the placeholder image scaled to 30 dp square.
        Bitmap userImage = Helper.getDrawableBitmap(R.drawable.placeholder);
        userImage = Bitmap.createScaledBitmap(userImage, Helper.dpToPx(30), Helper.dpToPx(30), true);
        String groupName = FamilyContant.EXTRA_KEY;
        // Names from getFamilyList(0) fill the picker, while onNavigationItemSelected maps
        // positions through getFamilyList(1). Position n must therefore be the same family in both
        // lists.
        ArrayList<String> familyList = DatabaseInterface.getFamilyList(0);
        ArrayList<AbMenu> familyNameList = new ArrayList<>();
        for (int listPos = 0; listPos < familyList.size(); listPos++) {
            String familyName = familyList.get(listPos);
            AbMenu abFamily = new AbMenu(userImage, familyName, 0);
            familyNameList.add(abFamily);
        }
        AbMenuAdapter mNavAdapter = new AbMenuAdapter(FamilyContant.appContext, familyNameList);
        actionBar.setListNavigationCallbacks(mNavAdapter, this);

        // Restore selected family by stored familyId
        int saved = DatabaseInterface.getFamilyList(1).indexOf(Config.getFamilyId());
        actionBar.setSelectedNavigationItem(saved);
        // All is styled and recorded as current directly, before any adapter exists. Later
        // selectTab(R.id.tab_all) calls return early until another tab is picked.
        tabAll.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_rect_active));
        tabAll.setTextColor(getResources().getColor(R.color.white));
        currentTabId = R.id.tab_all;
        currentFilter = "All";
        tabAll.setOnClickListener(this);
        tabPlace.setOnClickListener(this);
        tabSpeed.setOnClickListener(this);
        tabPanic.setOnClickListener(this);
        // Reload with current filters
        reloadAlerts();
        FastScrollerBuilder fastScrollerBuilder = new FastScrollerBuilder(recyclerView);
        fastScrollerBuilder.build();
        // A load starts when fewer than five rows lie past the last visible one. With 20 rows,
        // position 15 gives 20 > 20, which is false, and position 16 gives 21 > 20, so
        // reloadAlerts runs.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastItemCount = 0;
            private boolean isLoadingMore = false;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView,
                                   int dx,
                                   int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Load more items when reaching the last 5 items
                if (!isLoadingMore &&
                        (lastVisibleItem + 5) > totalItemCount
                ) {
                    isLoadingMore = true;
                    reloadAlerts();
                }

                // Reset state after new data is added
                if (totalItemCount > 0 &&
                        isLoadingMore &&
                        totalItemCount != lastItemCount
                ) {
                    // totalItemCount is read before the load, so whenever it differs from
                    // lastItemCount the flag resets within the same call. When a page adds
                    // nothing, the next trigger sees an unchanged count and the flag stays set. No
                    // further page is then requested until the count changes, such as when new
                    // alerts are inserted.
                    isLoadingMore = false;
                    lastItemCount = totalItemCount;
                }
            }
        });
        RelativeLayout adLayout = rootView.findViewById(R.id.ad_view);
        // Show Google Ads only when enabled for this app/build
        if (Helper.areAdsEnabled()) {
            try {
                int heightPadding = 0;
                int heightPaddingPX;
                // The container height comes from Helper.getAdmobContainerHeight and goes straight
                // into the layout height in pixels, with full width. Any failure while sizing or
                // loading is logged and leaves the layout as inflated.
                heightPadding = Helper.getAdmobContainerHeight(ScreenEz.a());
                if (LogWriter.isLoggable(Log.ERROR))
                    LogWriter.log(Log.DEBUG, "ads load height >>> " + heightPadding);
                heightPaddingPX = heightPadding;
                ViewGroup.LayoutParams adLayoutParams = adLayout.getLayoutParams();
                adLayoutParams.height = heightPaddingPX;
                adLayoutParams.width = AdView.LayoutParams.MATCH_PARENT;
                adLayout.setLayoutParams(adLayoutParams);
                adView = (AdView) rootView.findViewById(R.id.ad_view_current);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            } catch (Exception e) {
                if (LogWriter.isLoggable(Log.ERROR))
                    LogWriter.log(Log.DEBUG, "ads load fail.");
            }
        } else if (adLayout != null) {
            // Hide ad container when ads are disabled
            adLayout.setVisibility(View.GONE);
        }
        // A new BillingManager is made on every view creation, with this fragment as both purchase
        // and registration listener. The payment-check flag is cleared each time the alerts page
        // opens.
        billingManager = new BillingManager(activity, this, this);
        billingManager.initBillingClient();
        Config.putBoolean("needtocheckpaymentdetailsFP", false);
        AnalyticsHelper.logEvent2(activity, "Alerts_Page", null);
        AnalyticsHelper.setCurrentScreen2(activity, "AlertFragment");
        // Return the fragment view
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "AlertFragment onDestroy : ");
        // Cleanup cursor
        if (cursor != null) {
            cursor.close();
        }

// Clear adapter & release view references
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            timelineAdapter = null;
        }

// Cleanup ad
        if (adView != null) {
            adView.destroy();
        }

// Nullify references to prevent leaks
        if (activity != null) {
            // activity is static, so clearing it affects every instance; only onCreate or
            // onCreateView sets it again.
            activity = null;
        }

        // billingManager is static, so this releases whichever instance the latest onCreateView
        // created.
        if (billingManager != null) {
            billingManager.onDestroy();
            billingManager = null;
        }

    }


    @Override
    public void onDestroyView() {
        // Closing the cursor and dropping the adapter here makes the next reloadAlerts build a new
        // adapter for the new view.
        super.onDestroyView();
        if (cursor != null)
            cursor.close();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            timelineAdapter = null;
        }
        if (adView != null) {
            adView.destroy();
        }
        if (activity != null)
            activity = null;
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handles the filter toggle, delete-all and check-in items. Every path returns true, so
        // each menu event counts as handled.
        switch (item.getItemId()) {
            case R.id.action_filter:
                // A tap while filtered clears the filter: both in and out alerts show again, and
                // resetting isFiltered brings back the filter icon.
                if (isFiltered) {
                    if (timelineAdapter != null) {
                        timelineAdapter.filterInAndOutAlerts(true, true);
                        if (!Helper.hasPlaces()) {
                            emptyView.setVisibility(View.GONE);
                            showBanner(View.VISIBLE, getResources().getString(R.string.mon_alerts), R.drawable.ic_sms_alert,
                                    getResources().getString(R.string.no_member_alerts), getResources().getString(R.string.create_geofence));
                        } else {
                            showBanner(View.GONE, null, 0, null, null);
                            if (timelineAdapter.getItemCount() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                                emptyView.setText(getString(R.string.no_alert));
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                        }

                    }
                    isFiltered = false;
                    activity.invalidateOptionsMenu();
                } else {
                    final MaterialAlertDialogBuilder builder =
                            new MaterialAlertDialogBuilder(activity);
                    LayoutInflater inflater = getLayoutInflater();
                    View view2 = inflater.inflate(
                            R.layout.dialog_alerts_filter,
                            null
                    );
                    builder.setView(view2);
                    builder.setTitle(getString(R.string.filter_alerts));
                    LinearLayout checkboxContainer = (LinearLayout) view2.findViewById(R.id.checkboxContainer);
                    RadioButton enteringRadioButton = (RadioButton) view2.findViewById(R.id.enteringRadioButton);
                    RadioButton checkInRadioButton = (RadioButton) view2.findViewById(R.id.checkInRadioButton);
                    CheckBox leftCheckBox = (CheckBox) view2.findViewById(R.id.leftCheckBox);
                    CheckBox rightCheckBox = (CheckBox) view2.findViewById(R.id.rightCheckBox);
                    enteringRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        // Show or hide the checkbox container based on the radio button's state
                        checkboxContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        // Choosing entering or leaving ticks both boxes, and choosing check-in
                        // unticks them.
                        leftCheckBox.setChecked(isChecked);
                        rightCheckBox.setChecked(isChecked);
                    });
                    // Both buttons get null listeners here and their real ones after show().
                    // getButton returns the buttons only once the dialog is shown, and a listener
                    // set on the button itself skips the dialog's automatic dismiss. That lets
                    // Apply keep the dialog open on invalid input.
                    builder.setPositiveButton(getString(R.string.apply), null);

                    builder.setNegativeButton(
                            getString(R.string.cancel), null);

                    final AlertDialog dialog = builder.create();

                    dialog.show();
                    Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An entering/leaving filter needs at least one box checked
                            if (enteringRadioButton.isChecked() && !leftCheckBox.isChecked() && !rightCheckBox.isChecked()) {
                                Helper.showMessageDialog(1, activity, "", getString(R.string.no_filter_selected));
                            } else {
                                // Entering or leaving passes the two checkbox states to
                                // filterInAndOutAlerts. Otherwise the check-in choice keeps only
                                // allAlerts entries whose type is checkin, ignoring case.
                                if (enteringRadioButton.isChecked()) {
                                    timelineAdapter.filterInAndOutAlerts(leftCheckBox.isChecked(),
                                            rightCheckBox.isChecked());
                                    currentFilter = "filteredPlace";

                                } else {
                                    timelineAdapter.filterActive = true;
                                    timelineAdapter.filteredAlerts = new ArrayList<>();

                                    for (Object obj : timelineAdapter.allAlerts) {
                                        // Every entry in allAlerts must be an Alert, or this cast
                                        // throws.
                                        Alert alert = (Alert) obj;
                                        if (alert.type.equalsIgnoreCase("checkin")) {
                                            timelineAdapter.filteredAlerts.add(alert);
                                        }
                                    }

                                    timelineAdapter.buildRows(timelineAdapter.filteredAlerts);
                                    timelineAdapter.dispatchDiff(timelineAdapter.rows);
                                    timelineAdapter.notifyDataSetChanged();
                                    currentFilter = "check-in";
                                }
                                // isFiltered switches the menu icon to close. The empty text names
                                // the filter, for example "No check-in Alert Found!".
                                isFiltered = true;
                                if (!Helper.hasPlaces()) {
                                    emptyView.setVisibility(View.GONE);
                                    showBanner(View.VISIBLE, getResources().getString(R.string.mon_alerts), R.drawable.ic_sms_alert,
                                            getResources().getString(R.string.no_member_alerts), getResources().getString(R.string.create_geofence));
                                } else {
                                    showBanner(View.GONE, null, 0, null, null);

                                    if (timelineAdapter.getItemCount() == 0) {
                                        emptyView.setVisibility(View.VISIBLE);
                                        emptyView.setText("No " + currentFilter + " Alert Found!");
                                    } else {
                                        emptyView.setVisibility(View.GONE);
                                    }
                                }
                                activity.invalidateOptionsMenu();

                                dialog.dismiss(); // Dismiss dialog after handling
                            }
                        }
                    });
                    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss(); // Dismiss dialog after handling
                        }
                    });
                }
                break;
            case R.id.action_delete_all:
                // The filter is captured when the dialog opens, so the delete matches the filter
                // shown at that time.
                String finalCurrentFilter = currentFilter;
                final MaterialAlertDialogBuilder deleteBuilder1 =
                        new MaterialAlertDialogBuilder(activity);
                String msg = "";
                if (finalCurrentFilter.equals("place")) {
                    msg = getResources().getString(R.string.delete_places_alerts_message);
                } else if (finalCurrentFilter.equals("filteredPlace")) {
                    msg = getResources().getString(R.string.delete_filtered_places_alerts_message);
                } else if (finalCurrentFilter.equals("speed")) {
                    msg = getResources().getString(R.string.delete_speed_alerts_message);
                } else if (finalCurrentFilter.equals("panic")) {
                    msg = getResources().getString(R.string.delete_panic_alerts_message);
                } else if (finalCurrentFilter.equals("check-in")) {
                    msg = getResources().getString(R.string.delete_check_in_alerts_message);
                } else {
                    msg = getResources().getString(R.string.delete_all_alerts_message);
                }
                deleteBuilder1.setMessage(msg);
                deleteBuilder1.setCancelable(true);
                deleteBuilder1.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialog, final int id) {

                                dialog.cancel();

                            }

                        })
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog, final int id) {

                                        // Each filter clears its own clearAlerts categories: place
                                        // clears 0 and 2, filteredPlace 0, speed 1, panic 4 and
                                        // check-in 2. Any other filter, such as All, clears all
                                        // four.
                                        if (finalCurrentFilter.equals("place")) {
                                            timelineAdapter.clearAlerts(0);
                                            timelineAdapter.clearAlerts(2);
                                        } else if (finalCurrentFilter.equals("filteredPlace")) {
                                            timelineAdapter.clearAlerts(0);
                                        } else if (finalCurrentFilter.equals("speed")) {
                                            timelineAdapter.clearAlerts(1);
                                        } else if (finalCurrentFilter.equals("panic")) {
                                            timelineAdapter.clearAlerts(4);
                                        } else if (finalCurrentFilter.equals("check-in")) {
                                            timelineAdapter.clearAlerts(2);
                                        } else {
                                            timelineAdapter.clearAlerts(0);
                                            timelineAdapter.clearAlerts(2);
                                            timelineAdapter.clearAlerts(4);
                                            timelineAdapter.clearAlerts(1);
                                        }
                                        dialog.cancel();
                                        // hasAlerts is recomputed from the cleared adapter, so the
                                        // delete item hides when nothing remains.
                                        if (timelineAdapter != null) {
                                            hasAlerts = timelineAdapter.getItemCount() > 0 ? true : false;
                                            activity.invalidateOptionsMenu();
                                        }
                                        reloadAlerts();
                                        // lastRefreshTime moves to now after the reload, so later
                                        // queries stop at the moment of the delete. This needs the
                                        // adapter to still exist.
                                        timelineAdapter.lastRefreshTime = "" + System.currentTimeMillis();
                                        // The banner follows the same per-filter rules as the
                                        // tabs: speed and panic show their setup banners when the
                                        // list is empty, and the others show the empty text
                                        // instead.
                                        if (Helper.hasPlaces()) {
                                            if (finalCurrentFilter.equals("place")) {
                                                showBanner(View.GONE, null, 0, null, null);
                                                emptyView.setVisibility(timelineAdapter != null && timelineAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                                            } else if (finalCurrentFilter.equals("filteredPlace")) {
                                                showBanner(View.GONE, null, 0, null, null);
                                                emptyView.setVisibility(timelineAdapter != null && timelineAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                                            } else if (finalCurrentFilter.equals("speed")) {
                                                if (timelineAdapter.getItemCount() == 0) {
                                                    showBanner(View.VISIBLE, getResources().getString(R.string.speed_alerts), R.drawable.ic_speed_alert,
                                                            getResources().getString(R.string.no_speed_alerts), getResources().getString(R.string.setup_speed_alert));
                                                } else {
                                                    showBanner(View.GONE, null, 0, null, null);
                                                }
                                            } else if (finalCurrentFilter.equals("panic")) {
                                                if (timelineAdapter.getItemCount() == 0) {
                                                    showBanner(View.VISIBLE, getResources().getString(R.string.panic_alerts), R.drawable.ic_panic,
                                                            getResources().getString(R.string.no_panic_alerts), getResources().getString(R.string.setup_cont_disp_url));
                                                } else {
                                                    showBanner(View.GONE, null, 0, null, null);
                                                }
                                            } else if (finalCurrentFilter.equals("check-in")) {
                                                showBanner(View.GONE, null, 0, null, null);
                                                emptyView.setVisibility(timelineAdapter != null && timelineAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                                            } else {
                                                showBanner(View.GONE, null, 0, null, null);
                                                emptyView.setVisibility(timelineAdapter != null && timelineAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                                            }
                                        } else {
                                            if (finalCurrentFilter.equals("place")) {
                                                showBanner(View.GONE, null, 0, null, null);
                                                emptyView.setVisibility(timelineAdapter != null && timelineAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                                            } else if (finalCurrentFilter.equals("filteredPlace")) {
                                                showBanner(View.GONE, null, 0, null, null);
                                                emptyView.setVisibility(timelineAdapter != null && timelineAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                                            } else if (finalCurrentFilter.equals("speed")) {
                                                if (timelineAdapter.getItemCount() == 0) {
                                                    showBanner(View.VISIBLE, getResources().getString(R.string.speed_alerts), R.drawable.ic_speed_alert,
                                                            getResources().getString(R.string.no_speed_alerts), getResources().getString(R.string.setup_speed_alert));
                                                } else {
                                                    showBanner(View.GONE, null, 0, null, null);
                                                }
                                                emptyView.setVisibility(timelineAdapter != null && timelineAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                                            } else if (finalCurrentFilter.equals("panic")) {
                                                if (timelineAdapter.getItemCount() == 0) {
                                                    showBanner(View.VISIBLE, getResources().getString(R.string.panic_alerts), R.drawable.ic_panic,
                                                            getResources().getString(R.string.no_panic_alerts), getResources().getString(R.string.setup_cont_disp_url));
                                                } else {
                                                    showBanner(View.GONE, null, 0, null, null);
                                                }
                                                emptyView.setVisibility(timelineAdapter != null && timelineAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                                            } else if (finalCurrentFilter.equals("check-in")) {
                                                showBanner(View.GONE, null, 0, null, null);
                                                emptyView.setVisibility(timelineAdapter != null && timelineAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                                            } else {
                                                showBanner(View.GONE, null, 0, null, null);
                                            }
                                            emptyView.setVisibility(View.GONE);
                                            // In the no-places case the empty text ends up visible
                                            // exactly when the list is empty, whatever the filter.
                                            emptyView.setVisibility(timelineAdapter != null && timelineAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                                        }


                                        emptyView.setText(getResources().getString(R.string.no_alert));

                                    }
                                });
                final AlertDialog deleteDialog = deleteBuilder1.create();
                deleteDialog.show();
                break;
            case R.id.action_check_in:
                Intent checkInIntent = new Intent(activity, CheckInActivity.class);
                startActivity(checkInIntent);
                break;
        }
        return true;
    }

    /**
     * Called when the fragment is paused.
     */
    @Override
    public void onPause() {
        // Geofence, speed, check-in and panic alerts of the active family are marked read on both
        // pause and resume. The handler is removed only if it is still this fragment's, so one
        // registered later by another instance stays in place.
        super.onPause();
        if (adView != null) adView.pause();
        isResumed = false;
        String selectedFamily = Config.getFamilyId();

        DatabaseInterface.setAllGeofenceRead(FamilyContant.appContext, selectedFamily);
        DatabaseInterface.setAllSpeedRead(FamilyContant.appContext, selectedFamily);
        DatabaseInterface.setAllCheckinRead(FamilyContant.appContext, selectedFamily);
        DatabaseInterface.setAllPanicRead(FamilyContant.appContext, selectedFamily);
        if (handler.equals(SmsBroadcastReceiver.handler))
            SmsBroadcastReceiver.handler = null;
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // Registering here again replaces any handler another component set since onStart.
        SmsBroadcastReceiver.handler = handler;
        String selectedFamily = Config.getFamilyId();

        DatabaseInterface.setAllGeofenceRead(FamilyContant.appContext, selectedFamily);
        DatabaseInterface.setAllSpeedRead(FamilyContant.appContext, selectedFamily);
        DatabaseInterface.setAllCheckinRead(FamilyContant.appContext, selectedFamily);
        DatabaseInterface.setAllPanicRead(FamilyContant.appContext, selectedFamily);
        if (adView != null) adView.resume();
        // Offline, a notice shows that the user cannot cancel and whose single button only closes
        // it. Online, a pending purchase verification brings up the verifying dialog.
        if (!Connectivity.isConnected(activity)) {
            final MaterialAlertDialogBuilder builder =
                    new MaterialAlertDialogBuilder(activity);
            builder.setMessage(getResources().getString(R.string.no_net))
                    .setCancelable(false)
                    .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            Dialog mAlert = builder.create();
            if (activity != null) {
                mAlert.show();
            }
        } else if (isVerifying) {
            verifyDialog = CustomProgressDialog.showProgressDialog(activity, "Verifying Purchase...");
        }
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Together with onResume and onPause, this keeps the handler registered from onStart until
        // onPause.
        SmsBroadcastReceiver.handler = handler;
    }

    /**
     * Called when the Fragment is no longer started.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The same ownership check as in onPause, so a handler from another instance is left
        // alone.
        if (handler.equals(SmsBroadcastReceiver.handler))
            SmsBroadcastReceiver.handler = null;
    }

    /**
     * Runs Shortcuts.authorize off the UI thread after the password dialog has stored
     * adminpassword. onPreExecute shows a wait dialog on the static activity. A 200 result opens
     * the admin settings list, and any other result shows the wrong-password toast.
     */
    public class sendAuthRequest extends AsyncTask<Void, Void, Integer> {
        public AlertDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            loadingDialog = CustomProgressDialog.showProgressDialog(activity, getResources().getString(R.string.pleaseWait));
        }

        @Override
        protected Integer doInBackground(Void... params) {

            int result = 0;
            // Send authentication request
            result = Shortcuts.authorize(2, false);
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "result : " + result);
            return result;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // HTTP_OK is 200. requireActivity throws if the fragment has detached before the
            // result arrives.
            if (result == HttpURLConnection.HTTP_OK) {

                Intent intentData = new Intent(requireActivity(), MembersListMultipurposeActivityNew.class);
                intentData.putExtra(FamilyContant.EXTRA_KEY, "AdminSettings");
                startActivity(intentData);
            } else {
                Toast.makeText(requireActivity(), R.string.wrong_password, Toast.LENGTH_LONG).show();
            }

            // The wait dialog is dismissed only while the activity is still alive.
            if (!Helper.isActivityGone(getActivity())) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
        }
    }

}
