/*
 * Shows the active family's name, email and member list, lets the user switch families from the
 * action bar's drop-down, and lets them rename the family. onCreate builds the toolbar, fills the
 * drop-down (setupFamilyMenu), writes the header (updateHeader) and prepares the member
 * RecyclerView; refreshMembers fills that list on every onResume and after each family switch. A
 * rename goes from the edit dialog into newFamilyName and then to sendFnameEdit, which POSTs it
 * off the main thread; on HTTP 200 it updates Config and the FAMILY table, redraws the header and
 * drop-down, stores a notice message and hands it to SendMsg. Menu positions map to families
 * because getFamilyList(0) (names) and getFamilyList(1) (ids) are read in the same order.
 */
package net.zaldavik.android;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import net.zaldavik.android.com.monitor.core.HTTPTransport;
import net.zaldavik.android.core.ChangeFamilyName;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetLocations;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.msg.ui.AbMenu;
import net.zaldavik.android.msg.ui.AbMenuAdapter;
import net.zaldavik.android.protocol.BaseRequest;
import net.zaldavik.android.protocol.ChangeFamilyNameRequest;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.DividerItemDecoration;
import net.zaldavik.android.monitor.util.URLUtils;

public class FamilyInformationActivity extends BaseAppCompatActivity implements ActionBar.OnNavigationListener {

    public static final int NO_VALUE = 0;
    /**
     * Taken from the application context when the activity object is built; sendFnameEdit reads
     * its progress-dialog strings from here.
     */
    public final Resources resources = FamilyContant.appContext.getResources();
    public TextView familyNameView;
    public TextView emailView;
    public RecyclerView membersView;
    /**
     * Holds the trimmed text from the rename dialog; sendFnameEdit reads it both for the request
     * body and for the local update after a 200 response.
     */
    public String newFamilyName;

    @Override
    public final boolean onNavigationItemSelected(final int position, final long id) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "position : " + position + " and Id : " + id);
        }

        if (position < Integer.parseInt(Config.getString("maxfamilyfp"))) {
            final String tag = FamilyContant.LOG_TAG;
            // The position indexes the id list because setupFamilyMenu built the menu rows from
            // the names list in the same order.
            final String familyId = (String) DatabaseInterface.getFamilyList(1).get(position);
            // Re-selecting the family that is already active skips changeActiveFamily but still
            // refreshes the header and member list.
            if (!familyId.equals(Config.getFamilyId())) {
                // The premium dialog appears only after a switch that changeActiveFamily reports
                // as true, and only when the family limit check also holds.
                if (Boolean.valueOf(DatabaseInterface.changeActiveFamily(familyId)) && Helper.isFamilyLimitReached("should")) {
                    Helper.showPremiumDialog(this, R.drawable.premium_feature, getResources().getString(R.string.premium_family_information));
                }
            }
            // Both calls read Config.getFamilyId(), so they show the new family only because
            // changeActiveFamily ran first.
            updateHeader();
            refreshMembers();
        } else {
            Helper.showPremiumDialog(this, R.drawable.premium_feature, getResources().getString(R.string.premium_family_information));
            final ActionBar supportActionBar = getSupportActionBar();
            final String tag = FamilyContant.LOG_TAG;
            // Puts the drop-down back on the active family's index, so the shown name matches the
            // header and list that stay on screen.
            supportActionBar.setSelectedNavigationItem(DatabaseInterface.getFamilyList(1).indexOf(Config.getFamilyId()));
        }

        return true;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_information);
        // The instance list is shared with FamilyViewActivity and is created by whichever screen
        // needs it first; each new instance of this screen is added to it.
        if (FamilyViewActivity.activeInstances == null) {
            FamilyViewActivity.activeInstances = new Vector();
        }
        FamilyViewActivity.activeInstances.add(this);

        final Toolbar actionBarToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(actionBarToolbar);

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // List mode makes the action bar show the family drop-down that setupFamilyMenu fills and
        // that reports to onNavigationItemSelected.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        //setup Family menu
        setupFamilyMenu();

        //setup Family Name and email
        familyNameView = findViewById(R.id.family_name);
        emailView = findViewById(2131362240);

        // Must run after familyNameView and emailView are assigned, because updateHeader writes to
        // both; called earlier it would throw a NullPointerException.
        updateHeader();

        final ImageView imgEditFamilyname = findViewById(R.id.img_edit_familyname);
        // Tapping the edit image opens a rename dialog whose field starts with the stored family
        // name.
        imgEditFamilyname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final LayoutInflater layoutInflater = LayoutInflater.from(FamilyInformationActivity.this);
                final View editFamilyNameView = layoutInflater.inflate(R.layout.edit_familyname_dialog, null);

                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FamilyInformationActivity.this);
                alertDialogBuilder.setTitle(R.string.fname_change_header);

                alertDialogBuilder.setView(editFamilyNameView);
                final EditText fmailyName = editFamilyNameView
                        .findViewById(R.id.familyname);
                fmailyName.setSingleLine(true);
                fmailyName.setText(Config.getString("familyname"));
                // Not cancelable, so the dialog closes only through OK or Cancel.
                alertDialogBuilder.setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                                        final int id) {

                                        newFamilyName = Shortcuts.trimmedText(fmailyName);
                                        // No request is sent for an empty name or one equal to the
                                        // stored name; for example, if the stored name is "Home"
                                        // and the field reads "Home", OK just closes the dialog.
                                        if (TextUtils.isEmpty(newFamilyName) || Config.getString("familyname").equals(newFamilyName)) {
                                            return;
                                        }
                                        // Sends only when CallService.connectivityListener exists
                                        // and the device is connected; offline shows the settings
                                        // dialog, and a null listener sends nothing.
                                        if (CallService.connectivityListener != null) {
                                            if (Connectivity.isConnected(FamilyInformationActivity.this)) {
                                                // A fresh task object each time, since an AsyncTask
                                                // instance can run only once.
                                                new sendFnameEdit().execute();
                                            } else {
                                                Helper.showSettingsDialog(FamilyInformationActivity.this);
                                            }
                                        } else {
                                            final String tag = FamilyContant.LOG_TAG;
                                        }
                                    }
                                });
                alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        // The list gets a vertical layout and dividers here, but no adapter; refreshMembers sets
        // one from onResume, which the lifecycle always runs after onCreate.
        membersView = findViewById(R.id.member_relative_list);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        membersView.setLayoutManager(mLayoutManager);
        membersView.addItemDecoration(new DividerItemDecoration(this, Helper.dpToPx(0)));

        AnalyticsHelper.setCurrentScreen2(this, "FamilyInformationActivity");
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home/up behaves like back; returning true for every item keeps all menu items from
            // reaching the superclass.
            this.onBackPressed();
        }
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The member list is rebuilt each time the screen returns to the foreground, not only on
        // creation.
        refreshMembers();
    }

    /**
     * Turns the active family's members into maps with keys rowid, name, uuid and image, places
     * the member matching "uuidFP" first, and installs a new adapter with its own click handler. A
     * null member list removes the adapter, so the list shows empty.
     */
    public final void refreshMembers() {
        final ArrayList<Member> members = GetFamilyMembers.getMemberList(Config.getFamilyId());
        if (members != null) {
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "members : " + members);
            }

            final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
            for (int i = 0; i < members.size(); i++) {
                final HashMap<String, Object> memberiswatching = new HashMap<>();
                // rowid is the member's index in the source list, not its row position after
                // reordering: members [A, B, C] with C matching uuidFP give rows [C "2", A "0", B
                // "1"].
                memberiswatching.put("rowid", "" + i);
                memberiswatching.put("name", members.get(i).name);
                memberiswatching.put("uuid", members.get(i).uuid);
                memberiswatching.put("image", members.get(i).getPhoto());

                if (LogWriter.isLoggable(Log.DEBUG)) {
                    Shortcuts.log(new StringBuilder("name : ")
                            .append(members.get(i).name).append(", uuid : "), members.get(i).uuid, 3);
                }
                // Move the member whose uuid matches "uuidFP" to the top
                if (members.get(i).uuid.equals(Config.getString("uuidFP"))) {
                    rows.add(0, memberiswatching);
                } else {
                    rows.add(memberiswatching);
                }
            }

            // Specifying an adapter
            final MemberListMultipurposeAdapter mAdapter = new MemberListMultipurposeAdapter(
                    rows, "");

            mAdapter.onItemClickListener = new MemberListMultipurposeAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(final int rowid, final View item) {
                    final int viewId;
                    // A null view counts as no particular child, so the click goes to the details
                    // branch.
                    if (item != null) {
                        viewId = item.getId();
                    } else {
                        viewId = View.NO_ID;
                    }

                    final HashMap<String, Object> themap = rows.get(rowid);
                    final String selectedmemberuuid = themap.get("uuid").toString();
                    LogWriter.log(Log.DEBUG, "member uuid : " + selectedmemberuuid);
                    final int clickedItem;
                    // For the uuid "TiQuery" or one equal to the family id, the clicked child is
                    // ignored, so those rows never open the profile image screen.
                    if (!selectedmemberuuid.equals("TiQuery") && !selectedmemberuuid.equals(Config.getFamilyId())) {
                        clickedItem = viewId;
                    } else {
                        clickedItem = View.NO_ID;
                    }
                    if (clickedItem == R.id.img_open_profile) {
                        final Intent openProfile = new Intent(FamilyInformationActivity.this, ProfileImageActivity.class);
                        openProfile.putExtra("memberID", selectedmemberuuid);
                        startActivity(openProfile);
                    } else {
                        final Handler handler = Helper.mainHandler;
                        // String.contains is a substring test, so a uuid found anywhere inside the
                        // "extramembersuuid" setting gets the premium dialog instead of the
                        // details screen.
                        if (!Config.getString("extramembersuuid").contains(selectedmemberuuid)) {
                            final String selectedmembername = themap.get("name").toString();
                            if (LogWriter.isLoggable(Log.DEBUG)) {
                                Shortcuts.log("selected uuid  : ",
                                        selectedmemberuuid, ", name : ", selectedmembername, 3);
                            }

                            double currlat = 0.0;
                            double currlong = 0.0;

                            // The coordinates passed on are those of the "uuidFP" member, not the
                            // selected one; when none is known, 0.0 and 0.0 are sent.
                            final LatLng location = GetLocations.findLastLatLng(Config.getString("uuidFP"));
                            if (null != location) {
                                currlat = location.latitude;
                                currlong = location.longitude;
                            }
                            if (LogWriter.isLoggable(Log.DEBUG)) {
                                LogWriter.log(Log.DEBUG, "currlat : " + currlat
                                        + ", currlong : " + currlong);
                            }

                            final Intent memberActivity = new Intent(
                                    FamilyInformationActivity.this,
                                    MemberInformationActivity.class);
                            memberActivity.putExtra("MEMBER_UUID",
                                    selectedmemberuuid);
                            memberActivity
                                    .putExtra("CURRENT_LNG", currlong);
                            memberActivity.putExtra("CURRENT_LAT", currlat);
                            startActivity(memberActivity);

                            // Custom enter and exit animations replace the default transition for
                            // the details screen.
                            overridePendingTransition(R.anim.enter, R.anim.exit);
                        } else {
                            Helper.showPremiumDialog(FamilyInformationActivity.this, R.drawable.premium_feature, getResources().getString(R.string.premium_member_address));
                        }

                    }
                }
            };

            membersView.setAdapter(mAdapter);
        } else {
            membersView.setAdapter(null);
        }
    }

    /**
     * Selects the active family in the drop-down and writes the name and email from Config; it
     * runs after a family switch and after a successful rename, so Config must already hold the
     * new values.
     */
    public final void updateHeader() {
        final ActionBar supportActionBar = getSupportActionBar();
        final String tag = FamilyContant.LOG_TAG;
        supportActionBar.setSelectedNavigationItem(DatabaseInterface.getFamilyList(1).indexOf(Config.getFamilyId()));
        familyNameView.setText(Config.getString("familyname"));
        emailView.setText(Config.getString("emailid"));
    }

    /**
     * Builds one drop-down row per family name, all sharing one icon, registers this activity as
     * the selection listener, then selects the active family's index in the id list. It runs again
     * after a rename so that the new name appears.
     */
    public final void setupFamilyMenu() {
        // The icon is scaled once to a 30dp square with filtering and reused for every row.
        final Bitmap icon = Bitmap.createScaledBitmap(Helper.getDrawableBitmap(R.drawable.ic_baseline_family_restroom_30), Helper.dpToPx(30), Helper.dpToPx(30), true);
        final String tag = FamilyContant.LOG_TAG;
        final ArrayList<String> familyNamesList = DatabaseInterface.getFamilyList(0);
        final ArrayList<String> familyIdList = DatabaseInterface.getFamilyList(1);
        final ArrayList<AbMenu> menuList = new ArrayList<>();
        for (int index = 0; index < familyNamesList.size(); index++) {
            final AbMenu menu = new AbMenu(icon, familyNamesList.get(index), 0);
            menuList.add(menu);
        }

        final AbMenuAdapter adapter = new AbMenuAdapter(
                FamilyContant.appContext, menuList, 0);
        getSupportActionBar().setListNavigationCallbacks(adapter, this);
        getSupportActionBar().setSelectedNavigationItem(familyIdList.indexOf(Config.getFamilyId()));
    }

    /**
     * Shows a non-cancelable progress dialog, POSTs the new name as JSON with the auth id and
     * family id, and returns a code: -1 on any exception, 0 for a null response, otherwise the
     * code from Helper.buildErrorResponse. onPostExecute applies the result on the UI thread.
     */
    public class sendFnameEdit extends AsyncTask<Void, Void, Integer> {

        /**
         * Each task creates its own dialog, bound to the activity, when the task is constructed.
         */
        public final ProgressDialog progressDialog = new ProgressDialog(FamilyInformationActivity.this);

        @Override
        public final void onPreExecute() {
            progressDialog.setTitle(resources.getString(2131951885));
            progressDialog.setMessage(resources.getString(R.string.loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public final Integer doInBackground(final Void[] params) {
            final ChangeFamilyName familyName = new ChangeFamilyName(newFamilyName);
            int responseCode;
            // Holding the ChangeFamilyName class lock means no two rename requests run this block
            // at the same time within the process.
            synchronized (ChangeFamilyName.class) {
                try {
                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "url : https://api.service.example/family/api/authorize/familyname");
                    }
                    final ChangeFamilyNameRequest request = new ChangeFamilyNameRequest();
                    request.authId = Config.getString("authid");
                    request.familyId = Config.getFamilyId();
                    request.familyName = familyName.name;
                    final String content = request.toJson();
                    if (LogWriter.isLoggable(Log.INFO)) {
                        // The request body carries the auth id, so only the new name is logged
                        LogWriter.log(Log.DEBUG, "Change Family name content : " + request.familyName);
                    }
                    final HttpURLConnection connection = (HttpURLConnection) new URL(URLUtils.serverUrl("https://api.service.example/family/api/authorize/familyname"))
                            .openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Starts at 0, so a null response leaves 0, which onPostExecute sends to
                    // handleErrorCode like any other failure.
                    responseCode = 0;
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    final String response = net.zaldavik.android.msg.Helper.sendHttpRequest(connection, content);
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "Change Family name response : " + response);
                    }
                    if (response != null) {
                        // The task's result is this transport-level code; the body's status and
                        // reason below are only logged and do not change what is returned.
                        responseCode = (int) Helper.buildErrorResponse(connection.getResponseCode(), response).responseCode;
                        if (LogWriter.isLoggable(Log.INFO)) {
                            LogWriter.log(Log.DEBUG, "httpResponseCode : " + responseCode);
                        }
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            final BaseRequest result = BaseRequest.fromJson(response);
                            final int code = result.status;
                            if (code == HttpURLConnection.HTTP_OK) {
                                if (LogWriter.isLoggable(Log.ERROR)) {
                                    LogWriter.log(Log.DEBUG, "change family name success");
                                }
                            } else {
                                final String reason = result.reason;
                                if (LogWriter.isLoggable(Log.ERROR)) {
                                    LogWriter.log(Log.DEBUG, "Error : " + code + ", reason : " + reason);
                                }
                            }
                        }
                    } else if (LogWriter.isLoggable(Log.ERROR)) {
                        LogWriter.log(Log.DEBUG, "null http response");
                    }
                } catch (final Exception e) {
                    if (LogWriter.isLoggable(Log.ERROR)) {
                        LogWriter.printException(e);
                    }
                    LogWriter.recordException(e);
                    responseCode = -1;
                }
            }
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log("result : ", responseCode, Log.DEBUG);
            }
            return responseCode;
        }

        @Override
        public final void onProgressUpdate(final Void[] values) {

        }

        @Override
        public final void onPostExecute(final Integer httpResponseCode) {
            // Only 200 applies the rename locally; other codes, including -1 and 0, go to
            // Helper.handleErrorCode.
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                // Config is written before updateHeader reads it, and the FAMILY row is updated
                // before setupFamilyMenu reloads names from the database; reordering these would
                // redraw the old name.
                Config.setString("familyname", newFamilyName);
                DatabaseInterface databaseInterface = DatabaseInterface.getInstance();
                ContentValues values = new ContentValues();
                values.put("_familyname", newFamilyName);
                // The update targets the FAMILY row whose _familyid equals the active family id.
                String where = "_familyid=" + Config.getFamilyId();
                databaseInterface.updateRows("FAMILY", values,
                        where);
                updateHeader();
                setupFamilyMenu();
                final String familynamemsg = "Hey, I have changed family name to \""
                        + Config.getString("familyname") + "\"";

                if (LogWriter.isLoggable(Log.DEBUG)) {
                    Shortcuts.log("familyName Change Message : ",
                            familynamemsg, 4);
                }

                final long unixTime = System.currentTimeMillis();

                // The notice is stored locally first so that it receives a messageId, and then the
                // stored message is passed to SendMsg. It is addressed to the "familyid" setting
                // with attachment "all".
                final SMSData smsData = new SMSData(unixTime, familynamemsg, 1);
                smsData.status = 3;
                smsData.contact = Config.getString("familyid");
                smsData.type = 3;
                smsData.attachment = "all";
                smsData.text = familynamemsg;
                smsData.messageId = SmsBroadcastReceiver
                        .addMessageInDatabase(smsData);
                new SendMsg(smsData).execute();
            } else {
                Helper.handleErrorCode(httpResponseCode, "");
            }
            // Closing dialog
            if (!Helper.isActivityGone(FamilyInformationActivity.this)
                    && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Sends one stored message through HTTPTransport off the main thread; the Boolean result goes
     * only to the superclass, so the outcome does not change the screen.
     */
    public class SendMsg extends AsyncTask<Void, Void, Boolean> {

        public SMSData smsData = null;

        public SendMsg(final SMSData smsData) {
            this.smsData = smsData;
        }

        @Override
        public final Boolean doInBackground(final Void[] params) {
            final HTTPTransport httptrans = new HTTPTransport(
                    FamilyInformationActivity.this);
            return httptrans.sendSmsData(smsData);
        }

        @Override
        public final void onPostExecute(final Boolean isSuccess) {
            super.onPostExecute(isSuccess);
        }
    }


}
