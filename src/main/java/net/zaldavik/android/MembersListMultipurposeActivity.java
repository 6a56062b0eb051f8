/*
 * Shows the active family's members in a RecyclerView and, depending on the "type" extra, sends a
 * tap on a member to admin settings, a video call, that member's photo gallery or their location
 * history. onCreate reads the type and sets up the toolbar. In location mode it starts
 * GetAllLocations when the stored fetch time is more than thirty minutes old. onResume and both
 * location tasks call loadMembers, which rebuilds the row maps and a fresh adapter each time. The
 * members list is shared state: loadMembers fills it, and the click listener reads each row's uuid
 * from it by position. The three AsyncTask inner classes do network work in the background, then
 * update the UI or open the next activity in onPostExecute.
 */
package net.zaldavik.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telecom.InCallService;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetLocations;
import net.zaldavik.android.core.MemberSetting;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.DividerItemDecoration;

public class MembersListMultipurposeActivity extends BaseAppCompatActivity implements ActionBar.OnNavigationListener {

    public RecyclerView membersView;
    /**
     * Raw list of HashMap rows with the keys rowid, name, uuid and image, plus LAST_LOCATION_TIME
     * and LAST_LOCATION_TIME_AGO in location mode; it is replaced on each loadMembers and is the
     * same list the adapter displays, so click positions index it directly.
     */
    public ArrayList members;
    public MemberListMultipurposeAdapter adapter;
    /**
     * Holds the refresh menu item so that RefreshLocations.onPostExecute can remove the spinner
     * from it; it is only set when the refresh action is tapped.
     */
    public MenuItem refreshItem;
    public static final int initialPosition = 0;
    /**
     * Selects the screen mode: it is compared case-insensitively with AdminSettings, VideoCall and
     * photo_gallery, and any other value behaves as the location list.
     */
    public String type = "Location";
    /**
     * Starts as the stored uuidFP value, but UpdateMemberSettings overwrites it with the tapped
     * member's uuid before passing it on to AdminSettingsActivity.
     */
    public String selfUuid;

    public MembersListMultipurposeActivity() {

        selfUuid = Config.getString2("uuidFP");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState1) {
        super.onCreate(savedInstanceState1);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_member_list_multipurpose);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The add button is hidden in every branch of the type chain below.
        final Button takeFamilyPicture = findViewById(R.id.addBtn);

        //fetch extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A bundle without this key keeps the default type, which lands in the final branch below.
            type = extras.getString(FamilyContant.tag, type);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "type : " + type);
            }
        }
        // The branches are tested in order, and each one only adjusts the action bar; the member
        // list itself is filled later by onResume through loadMembers.
        if (type != null && type.equalsIgnoreCase("AdminSettings")) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(this.getString(R.string.memberSettings_2Hell));
            actionBar.setSubtitle(Helper.getFamilyNameById((Config.getFamilyId())));
            takeFamilyPicture.setVisibility(View.GONE);
        } else if (type != null && type.equalsIgnoreCase("VideoCall")) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle("Video Call");
            takeFamilyPicture.setVisibility(View.GONE);
        } else if (type != null && type.equalsIgnoreCase("photo_gallery")) {
            actionBar.setDisplayShowTitleEnabled(true);
            takeFamilyPicture.setVisibility(View.GONE);


        } else {

            takeFamilyPicture.setVisibility(View.GONE);

            // This flag stays false here, so only the age test below decides whether a fetch runs.
            Boolean forcedFreshLocationFetch = false;
            Long lastLocationFetch = Config.getLong2("previousGetLocationTime");
            long current = System.currentTimeMillis();
            // Example: a last fetch 40 minutes ago gives diff 2,400,000 ms, above the 1,800,000 ms
            // limit, so the fetch runs if connected; 20 minutes gives 1,200,000 ms and no fetch.
            long diff = current - lastLocationFetch;
            // refresh locations when the last fetch is older than 30 minutes
            if ((diff > 1000 * 60 * 30 || forcedFreshLocationFetch)) {
                // The fetch also requires CallService.connectivityListener to be set; without it,
                // stale locations are not refreshed here.
                if (CallService.connectivityListener != null) {
                    if (Connectivity.isConnected(this)) {

                        new GetAllLocations().execute();

                    }
                }
            }
        }
        membersView = (RecyclerView) findViewById(R.id.membersView);

        // A vertical linear layout gives one member row per line.
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        ((LinearLayoutManager) linearLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        membersView.setLayoutManager(linearLayoutManager);
        // The divider is built with a width of Helper.dpToPx(0).
        membersView.addItemDecoration(new DividerItemDecoration(MembersListMultipurposeActivity.this, Helper.dpToPx(0)));
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        // Only location mode inflates the menu holding the refresh action; the other modes keep
        // just the home button.
        if (type.equalsIgnoreCase("Location")) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.member_list, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_refresh) {
            // Without connectivity the settings dialog appears instead, and the item keeps its
            // normal icon.
            if (Connectivity.isConnected(MembersListMultipurposeActivity.this)) {

                // Stored before the task starts so that its onPostExecute can find the item again
                // and clear the spinner.
                refreshItem = item;
                // Set the refresh icon
                item.setActionView(R.layout.refresh_progress);
                item.expandActionView();
                new RefreshLocations().execute();
            } else {
                Helper.showSettingsDialog(this);
            }
        }

        // Returns true for every item, so the superclass never handles any menu id.
        return true;
    }


    @Override
    public final boolean onNavigationItemSelected(int position, long id) {

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "position : " + position + " and Id : " + id);
        }
        // The limit is parsed from the maxfamilyfp config string. Example: with "2", positions 0
        // and 1 switch families, while position 2 shows the premium dialog and resets the
        // selection.
        if (position < Integer.parseInt(Config.getString2("maxfamilyfp"))) {
            // The navigation position is used as an index into getFamilyList(1), so both lists
            // must be in the same order.
            ArrayList<String> familyIds = DatabaseInterface.getFamilyList(1);
            final String familyId = familyIds.get(position);
            if (!familyId.equals(Config.getFamilyId())) {
                // The active family is only changed when a different family is picked.
                Boolean familyChangeStatus = DatabaseInterface.changeActiveFamily(familyId);
                if (familyChangeStatus) {

                    // When this returns true, the premium dialog appears after the switch, and the
                    // new family stays active.
                    Boolean foundInternationalMembers = Helper.isFamilyLimitReached("should");
                    if (foundInternationalMembers) {
                        Helper.showPremiumDialog(this, R.drawable.premium, getResources().getString(R.string.modal_more_families));
                    }
                }
            }
            // Reloads for every position under the limit, even when the family did not change or
            // the change failed.
            loadMembers();
        } else {
            Helper.showPremiumDialog(MembersListMultipurposeActivity.this, R.drawable.premium, getResources().getString(R.string.modal_more_families));
            final ActionBar actionBar = getSupportActionBar();

            ArrayList<String> familyIds = DatabaseInterface.getFamilyList(1);
            // Puts the dropdown back on the active family's entry so it does not stay on the
            // rejected one.
            actionBar.setSelectedNavigationItem(familyIds.indexOf(Config.getFamilyId()));
        }
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloading on every resume makes the list reflect changes made in screens opened from it.
        loadMembers();
    }

    /**
     * Loads the members of the active family into the list.
     */
    public final void loadMembers() {

        // A null result takes the final else branch and clears the adapter, leaving an empty list.
        ArrayList<Member> memberRows = GetFamilyMembers.getMemberList(Config.getFamilyId());
        if (memberRows != null) {
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "members : " + memberRows);
            }
            members = new ArrayList<HashMap<String, Object>>();
            // Gallery mode gets an extra first row whose uuid is the family id; the click handler
            // treats that uuid as having no profile image.
            if (type.equalsIgnoreCase("photo_gallery")) {
                HashMap<String, Object> memberItem = new HashMap<String, Object>();
                Bitmap mf = Helper.getDrawableBitmap(R.drawable.avatar);
                memberItem.put("rowid", "0");
                memberItem.put("name", "All member");
                memberItem.put("uuid", Config.getFamilyId());
                memberItem.put("image", mf);

                members.add(memberItem);
            }

            for (int i = 0; i < memberRows.size(); i++) {

                // Rows with an empty name are skipped, and rowid keeps the original index i, so
                // rowids can have gaps.
                if (!TextUtils.isEmpty(memberRows.get(i).name)) {
                    HashMap<String, Object> memberItem = new HashMap<String, Object>();

                    final String memberUUID = memberRows.get(i).uuid;
                    // In gallery mode the device's own member gets no row, so the combined row
                    // stays first.
                    if (type.equalsIgnoreCase("photo_gallery") && memberUUID.equals(Config.getString2("uuidFP"))) {

                    } else {
                        // This value is kept when a member has no last-seen time, and it is also
                        // the base string for the under-a-second case.
                        String formattedLastSeenTs = getString(R.string.now); // default value
                        memberItem.put("rowid", "" + i);
                        memberItem.put("name", memberRows.get(i).name);
                        memberItem.put("uuid", memberUUID);
                        memberItem.put("image", memberRows.get(i).getPhoto());

                        if (type.equalsIgnoreCase("Location")) {
                            // The value is "0" when a member has no recorded time; then
                            // LAST_LOCATION_TIME_AGO is empty and LAST_LOCATION_TIME keeps the
                            // default.
                            String lastSeenTimeMillis = GetLocations.formatLastSeenTime(memberUUID, "millisecond");
                            if (!lastSeenTimeMillis.equalsIgnoreCase("0")) {
                                long now = System.currentTimeMillis();
                                long diff = now - Long.parseLong(lastSeenTimeMillis);
                                memberItem.put("LAST_LOCATION_TIME_AGO", Helper.formatRelativeTimestamp(Long.parseLong(lastSeenTimeMillis)));
                                // Example: diff 90,000,000 ms (25 hours) gives s 0, min 0, hour 1,
                                // d 1, w 0, totalDays 1, mo 0 and y 0. The seconds, minutes, hours
                                // and days values are remainders within their next unit, while the
                                // weeks value is a total.
                                int s = (int) (diff / 1000) % 60;
                                int min = (int) ((diff / (1000 * 60)) % 60);
                                int hour = (int) ((diff / (1000 * 60 * 60)) % 24);
                                int d = (int) ((diff / (1000 * 60 * 60 * 24)) % 7);
                                int w = (int) (diff / (1000 * 60 * 60 * 24 * 7));
                                long totalDays = diff / (1000 * 60 * 60 * 24);
                                // Months and years are derived from the total day count divided by
                                // the average month and year lengths.
                                int mo = (int) (totalDays / 30.43685f);
                                int y = (int) (totalDays / 365.2422f);
                                if (LogWriter.isLoggable(Log.DEBUG)) {
                                    LogWriter.log(Log.DEBUG, "memberUUID : " + memberUUID + " , seconds : " + s + ", minutes : " + min + ", hours : " + hour + "\n" +
                                            "days : " + d + ", weeks : " + w + ", months : " + mo + ", years : " + y);
                                }

                                // The coarsest nonzero unit wins, so the 25-hour example picks
                                // timef_d with xx replaced by 1, and the hour remainder is not
                                // shown.
                                if (y > 0) {
                                    formattedLastSeenTs = getString(R.string.timef_y).replace("xx", String.valueOf(y));
                                } else if (mo > 0) {
                                    formattedLastSeenTs = getString(R.string.timef_mo).replace("xx", String.valueOf(mo));
                                } else if (w > 0) {
                                    formattedLastSeenTs = getString(R.string.timef_w).replace("xx", String.valueOf(w));
                                } else if (d > 0) {
                                    formattedLastSeenTs = getString(R.string.timef_d).replace("xx", String.valueOf(d));
                                } else if (hour > 0) {
                                    formattedLastSeenTs = getString(R.string.timef_h).replace("xx", String.valueOf(hour));
                                } else if (min > 0) {
                                    formattedLastSeenTs = getString(R.string.timef_m).replace("xx", String.valueOf(min));
                                } else if (s > 0) {
                                    formattedLastSeenTs = getString(R.string.timef_s).replace("xx", String.valueOf(s));
                                } else {
                                    // Reached when the time is less than a second old, or lies in
                                    // the future, because a negative diff makes every unit zero or
                                    // negative.
                                    formattedLastSeenTs = formattedLastSeenTs.replace("xx", "0");
                                }
                            } else {
                                memberItem.put("LAST_LOCATION_TIME_AGO", "");
                            }
                            memberItem.put("LAST_LOCATION_TIME", formattedLastSeenTs);
                        }
                        if (LogWriter.isLoggable(Log.DEBUG)) {
                            LogWriter.log(Log.DEBUG, "name : " + memberRows.get(i).name + ", uuid : " + memberRows.get(i).uuid + ", c2dm id : " + memberRows.get(i).fcmToken);
                        }
                        // own entry goes to the top of the list
                        if (memberRows.get(i).uuid.equals(Config.getString2("uuidFP"))) {
                            // Inserting at index 0 shifts the rows added earlier, so a row's list
                            // position can differ from its rowid.
                            members.add(0, memberItem);
                        } else {
                            members.add(memberItem);
                        }
                    }
                }

            }

            // A fresh adapter is built on each load over the new members list, and its click
            // listener is attached just after.
            adapter = new MemberListMultipurposeAdapter(members, type);
            membersView.setAdapter(adapter);

            adapter.onItemClickListener = new MemberListMultipurposeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, View v) {

                    // Negative positions are ignored.
                    if (position > -1) {
                        int viewId = -1;
                        if (v != null) {
                            viewId = v.getId();
                        }
                        // The uuid is read from members at click time, so it matches the row shown
                        // only while the adapter and this field hold the same list.
                        final String uuid = ((HashMap) members.get(position)).get("uuid").toString();
                        LogWriter.log(Log.DEBUG, "member uuid : " + uuid);
                        // the profile image of these entries opens no profile
                        if (uuid.equals("TiQuery") || uuid.equals(Config.getFamilyId())) {
                            viewId = -1;
                        }

                        // Only a tap on the profile image view opens ProfileImageActivity; any
                        // other view, or a null view, takes the mode-specific action below.
                        if (viewId == R.id.profileimage) {

                            Intent intent = new Intent(MembersListMultipurposeActivity.this, ProfileImageActivity.class);
                            intent.putExtra("memberID", uuid);
                            startActivity(intent);
                        } else {
                            // This is a substring test on one stored string; a member found in it
                            // gets the premium dialog instead of any action.
                            final String extraUUID = Config.getString2("extramembersuuid");
                            if (!extraUUID.contains(uuid)) {

                                if (type.equalsIgnoreCase("AdminSettings")) {

                                    // When connectivityListener is null, a tap in admin mode does
                                    // nothing.
                                    if (CallService.connectivityListener != null) {
                                        if (Connectivity.isConnected(MembersListMultipurposeActivity.this)) {

                                            new UpdateMemberSettings().execute(uuid);

                                        } else {
                                            Helper.showSettingsDialog(MembersListMultipurposeActivity.this);
                                        }
                                    }
                                } else if (type.equalsIgnoreCase("VideoCall")) {
                                    // The activity is started from the application context, which
                                    // is why FLAG_ACTIVITY_NEW_TASK is needed; CLEAR_TOP reuses an
                                    // existing instance in that task.
                                    Intent i = new Intent(FamilyContant.appContext, InCallService.VideoCall.class);
                                    i.putExtra("UUID", uuid);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    FamilyContant.appContext.startActivity(i);

                                } else if (type.equalsIgnoreCase("photo_gallery")) {
                                    Intent i = new Intent(FamilyContant.appContext, GalleryImagesofMemberAsysc.class);
                                    i.putExtra("UUID", uuid);
                                    startActivity(i);

                                } else {
                                    // Location mode, and any unrecognised type, opens the member's
                                    // location history with a slide transition.
                                    Intent memdetails = new Intent(MembersListMultipurposeActivity.this, LocationHistoryActivity.class);
                                    memdetails.putExtra("MEMBER_UUID", uuid);
                                    startActivity(memdetails);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }

                            } else {

                                Helper.showPremiumDialog(MembersListMultipurposeActivity.this, R.drawable.premium, getResources().getString(R.string.modal_extra_family_member));
                            }

                        }

                    }
                }
            };
        } else {
            // With no member data, the list is emptied and no click listener is set.
            membersView.setAdapter(null);
        }
    }

    public class UpdateMemberSettings
            extends android.os.AsyncTask<String, Void, Integer> {

        /**
         * The dialog is built when the task object is constructed, bound to this activity, and
         * shown in onPreExecute.
         */
        public final ProgressDialog progressDialog = new ProgressDialog(
                MembersListMultipurposeActivity.this);

        @Override
        public final void onPreExecute() {
            this.progressDialog
                    .setTitle(R.string.dialog_member_settings_title);
            this.progressDialog
                    .setMessage(FamilyContant.appContext.getResources().getString(R.string.dialog_wait_msg));
            this.progressDialog.setIndeterminate(true);
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        public final Integer doInBackground(String... params) {

            // This runs on the worker thread and overwrites the activity field; onPostExecute then
            // reads it on the UI thread.
            selfUuid = params[0];
            int result = 0;
            // The request is built for the tapped member and sent for the active family; the
            // returned status is logged and handed to onPostExecute.
            MemberSetting setting = new MemberSetting(2, params[0]);
            result = setting.sendSettingsRequest(Config.getFamilyId());
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result : " + result);
            }
            return result;
        }

        @Override
        public final void onProgressUpdate(Void... values) {
        }

        @Override
        public final void onPostExecute(Integer result) {
            // A 200 result is only logged here; the settings screen below opens whatever the
            // result.
            if (result == 200) {
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "result : " + result);
                }
            }

            // The dialog is only dismissed while the activity is still present, which avoids
            // touching a window that is gone.
            if (!Helper.isActivityGone(MembersListMultipurposeActivity.this)) {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            }
            // AdminSettingsActivity opens for every result code, with the tapped member's uuid
            // under the "uuId" key.
            Intent intent = new Intent(MembersListMultipurposeActivity.this, AdminSettingsActivity.class);
            intent.putExtra("uuId", selfUuid);
            startActivity(intent);
        }
    }

    public class RefreshLocations
            extends android.os.AsyncTask<Void, Void, Integer> {

        @Override
        public final Integer doInBackground(Void... params) {
            // Fetches locations for the family on the worker thread and returns the status code.
            int result = new GetLocations().fetchLocations();
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result : " + result);
            }
            return result;
        }

        @Override
        public final void onProgressUpdate(Void... values) {
        }

        @Override
        public final void onPostExecute(Integer result) {

            // The spinner is cleared before the result is checked, so a failed refresh still
            // restores the icon; the list only reloads after a 200.
            refreshItem.collapseActionView();
            // Remove the progress spinner.
            refreshItem.setActionView(null);
            if (result == 200) {
                loadMembers();
            }

        }

    }

    public class GetAllLocations
            extends android.os.AsyncTask<Void, Void, Integer> {

        public final ProgressDialog progressDialog = new ProgressDialog(
                MembersListMultipurposeActivity.this);

        @Override
        public final void onPreExecute() {
            this.progressDialog
                    .setTitle(R.string.dialog_find_location_title);
            this.progressDialog
                    .setMessage(FamilyContant.appContext.getResources().getString(R.string.dialog_wait_msg));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        public final Integer doInBackground(Void... params) {
            // Same fetch as RefreshLocations, but run behind a blocking progress dialog when the
            // screen opens.
            int result = new GetLocations().fetchLocations();
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "result : " + result);
            }
            return result;
        }


        @Override
        public final void onPostExecute(Integer result) {
            if (result == 200) {

                final long timeStamp = System.currentTimeMillis();
                // The timestamp is saved only on success, so after a failed fetch the next
                // onCreate sees the old time and tries again.
                Config.setLong("previousGetLocationTime", timeStamp);

                loadMembers();
            }

            // As in UpdateMemberSettings, the dialog is dismissed whatever the result, as long as
            // the activity is still present.
            if (!Helper.isActivityGone(MembersListMultipurposeActivity.this)) {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            }
        }
    }
}
