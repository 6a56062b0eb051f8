/*
 * Shows geofence enter/exit alerts and check-ins from the SMSHISTORY table, newest first, in a
 * RecyclerView. onCreate turns the family's places and members into OR-ed SQL filter strings.
 * GeofenceLayoutTask joins those filters with the family id and a time window and queries up to 20
 * rows off the main thread. Its onPostExecute either appends the rows to the existing adapter or
 * builds a new adapter and sets the placeholder and empty views. The adapter's load-more item,
 * message 1 on the handler and ClearHistoryClickListener all start the task.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.zoomimage.BaseFragment;

public class GeofenceAlertHistoryFragment extends BaseFragment implements AlertHistoryActivity.onFragmentUpdateListener {

    public RecyclerView recyclerView = null;
    public AlertListAdapter adapter;
    public DatabaseInterface database = null;
    /**
     * Static, so it is shared by every instance: true between onStart/onResume and onPause/onStop.
     */
    public static boolean isActive = false;
    /**
     * These three filters are empty until onCreate fills them; an empty placeSelection or
     * memberSelection drops the geofence clause from the query.
     */
    public String placeSelection = "";
    public String memberSelection = "";
    public String checkInSelection= "";
    /**
     * Holds the cursor from the last query, assigned on the background thread and closed in
     * onDestroy.
     */
    public Cursor cursor;
    public TextView emptyView;
    public LinearLayout placeholderLayout;

    @Override
    public void onStop() {
        super.onStop();
        GeofenceAlertHistoryFragment.isActive = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        GeofenceAlertHistoryFragment.isActive = true;
    }

    public void onPause() {
        super.onPause();
        GeofenceAlertHistoryFragment.isActive = false;
    }

    public void onResume() {
        super.onResume();

        GeofenceAlertHistoryFragment.isActive = true;

        // When Helper.hasPlaces() is false and there are no alerts, the setup placeholder replaces the
        // empty text. Otherwise the empty text shows only when the adapter is missing or has no
        // items.
        if (!Helper.hasPlaces() && (adapter == null || adapter.getItemCount() <= 0)) {
            placeholderLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            placeholderLayout.setVisibility(View.GONE);
            emptyView.setVisibility((adapter == null || adapter.getItemCount() <= 0) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the handler makes the null check in ClearHistoryClickListener skip the reload
        // message after the fragment is destroyed.
        handler = null;

        if (cursor != null) {
            cursor.close();
        }

        if (database != null)
            database.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = DatabaseInterface.getInstance();

        setHasOptionsMenu(true);

        ArrayList<Place> places = GetPlaces.getPlaces(Config.getFamilyId());

        if (places != null) {

            LogWriter.log(Log.DEBUG, "places size : " + places.size());

            // With place addresses A and B this yields "_placeid='A' or _placeid='B' "; the first
            // entry starts the string and each later one appends an OR term.
            for (int i = 0; i < places.size(); i++) {
                String placeId = places.get(i).address;
                if (i == 0)
                    placeSelection = "_placeid=" + sqlLiteral(placeId);
                else
                    placeSelection = placeSelection + " or " + "_placeid=" + sqlLiteral(placeId) + " ";
            }

            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Selection Place :: " + placeSelection);
        }

        ArrayList<Member> members = GetFamilyMembers.getMemberList(Config.getFamilyId());
        if (members != null) {
	        	// The family id is the first check-in number, so check-ins stored under it match
	        	// as well as those of each member. This string is non-empty whenever the member
	        	// list is non-null, even an empty one.
	        	checkInSelection = "_number=" + sqlLiteral(String.valueOf(Config.getFamilyId()));
            LogWriter.log(Log.DEBUG, "members size : " + members.size());
            for (int i = 0; i < members.size(); i++) {
                String number = members.get(i).uuid;
                if (i == 0)
                    memberSelection = "_number=" + sqlLiteral(number);
                else {
                    memberSelection = memberSelection + " or " + "_number=" + sqlLiteral(number) + " ";
                }
                // Every member uuid is added to both filters, but only memberSelection skips the
                // leading OR for the first entry.
                checkInSelection = checkInSelection + " or "+"_number=" + sqlLiteral(number) + " ";
            }

            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Selection Member :: " + memberSelection);
        }
    }

    /**
     * sqlEscapeString wraps the value in single quotes and doubles any quote inside;
     * String.valueOf turns null into the text "null" first.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.alert_history_listview, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.alert_list_recyclerview);

        placeholderLayout = (LinearLayout) view.findViewById(R.id.setup_instructions);

        Button mSetupGeofence = (Button) view.findViewById(R.id.setupGeofences);
        mSetupGeofence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(activity, GeofenceGridActivity.class);
                myIntent.putExtra("fromWhere", "AlertHistory");
                startActivity(myIntent);
            }
        });

        emptyView = (TextView) view.findViewById(R.id.emptyTextView);

        // The task runs before onActivityCreated sets the layout manager; its result is applied
        // later on the main thread.
        new GeofenceLayoutTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
    }

    public class GeofenceLayoutTask extends AsyncTask<Void, Void, Cursor> {
        /**
         * True when paging older alerts into the existing adapter, false when rebuilding the list.
         */
        public boolean loadMore = false;

        public GeofenceLayoutTask(Boolean loadMore) {
            this.loadMore = loadMore;
        }

        public Cursor doInBackground(Void... param) {
            // Nothing to query without check-in numbers, which exist whenever the member list does
            if (TextUtils.isEmpty(checkInSelection)) {
                return null;
            }

            String[] projection = {"_id", "_number", "time", "_text", "_type", "_msgtype", "_placeid"};

            String selectionCheckIn = "";
            String selectionGeofence = "";

            // The setting is read as a day count; text that is not an integer throws
            // NumberFormatException here.
            int days = Integer.parseInt(Config.getString2("alerthistoryfp"));

            // The long cast keeps the product from overflowing int: 30 days is 2,592,000,000 ms,
            // above Integer.MAX_VALUE. With 7 days, minTime is now minus 604,800,000.
            long minTime = System.currentTimeMillis() - ((long) days) * 24 * 3600 * 1000;
            String minTimeStr = minTime+"";
            String maxTimeStr = System.currentTimeMillis() + "";
          
            // Once an adapter exists its lastAlertTime is the exclusive upper bound (time<), so
            // each load-more fetches rows older than those already shown.
            if (adapter != null) {
                maxTimeStr = adapter.lastAlertTime;
            }
            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.DEBUG, "Geofence Alert :: maxTime : " + maxTimeStr + " , minTime : " + minTimeStr);

            if (!TextUtils.isEmpty(placeSelection) && !TextUtils.isEmpty(memberSelection)) {
                // The geofence clause needs both place and member filters and only matches 'in' or
                // 'out' message types inside the time window.
                selectionGeofence = "((" + placeSelection + ") and (" + memberSelection + ") and (_msgtype='in' or _msgtype='out') and (time>=" + minTimeStr + " and time<" + maxTimeStr + ") ) ";
            }
             if(LogWriter.isLoggable(Log.DEBUG))
                 LogWriter.log(Log.DEBUG,"final selectionGeofence :: "+selectionGeofence);

           selectionCheckIn = "((" + checkInSelection + ") and "
                        + "(" + "_msgtype" + "='" + "checkin" + "'"
                        + " and (time>="+minTimeStr+" and time<"
                        + maxTimeStr + ") ))";

             if(LogWriter.isLoggable(Log.DEBUG))
                 LogWriter.log(Log.DEBUG,"final selectionCheckIn :: "+selectionCheckIn);

            // The LIMIT rides on the ORDER BY text because the query call has no separate limit
            // argument, so each page is 20 rows.
            String sortOrder = "time DESC limit 20";

            String selectionPlaceNCheckIn = "_familyid"
                    + "=" + Config.getFamilyId()
                    + " and " + "(" + selectionGeofence + "or " + selectionCheckIn + ")";
                    
             if(LogWriter.isLoggable(Log.DEBUG))
                 LogWriter.log(Log.DEBUG,"final selectionPlaceNCheckIn :: "+selectionPlaceNCheckIn);

            // Without a geofence clause only check-ins are selected, giving "_familyid=<id> and
            // (<check-in clause>)"; the family id is inserted unquoted.
            final String selection = (!TextUtils.isEmpty(selectionGeofence)) ? "_familyid" + "=" + Config.getFamilyId() + " and " + "(" + selectionGeofence + "or " + selectionCheckIn + ")" : "_familyid" + "=" + Config.getFamilyId() + " and " + "(" + selectionCheckIn + ")";
            
            if(LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG,"final selection :: "+selection);
            
            // This also overwrites the fragment's cursor field, which onDestroy closes.
            cursor = database.query("SMSHISTORY", projection, selection, null, sortOrder);

            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "final selection cursor count :: " + cursor.getCount());

            return cursor;
        }
        
        public void onPostExecute(final Cursor cursor) {
            // The paging path reuses the adapter and its click listener and returns early, so the
            // visibility and menu updates below run only after a full rebuild.
            if (loadMore && adapter != null) {
                adapter.loadAlerts(cursor, 0);
                adapter.notifyDataSetChanged();
                return;
            } else {
                adapter = new AlertListAdapter(activity, cursor, 0);

                // This uses the same placeholder and empty-text rule as onResume, applied once the
                // query result arrives.
                if (!Helper.hasPlaces() && (adapter == null || adapter.getItemCount() <= 0)) {
                    placeholderLayout.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    placeholderLayout.setVisibility(View.GONE);
                    emptyView.setVisibility((adapter == null || adapter.getItemCount() <= 0) ? View.VISIBLE : View.GONE);
                }
            }

            // On this path the adapter was just assigned, so the block always runs.
            if (adapter != null) {
                recyclerView.setAdapter(adapter);

                // The empty text is worked out again from the placeholder: it hides while the
                // placeholder shows, and otherwise shows only for an empty list.
                if (placeholderLayout.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                }
                emptyView.setText(R.string.alerts_history_empty);
                // AlertHistoryActivity reads this static flag when the menu is rebuilt, and
                // invalidateOptionsMenu triggers that rebuild.
                AlertHistoryActivity.hasAlerts = adapter.getItemCount() > 0;
                activity.invalidateOptionsMenu();

                // Only a click on the load_more view starts paging; other item clicks are ignored
                // here, and any exception is logged instead of thrown.
                adapter.itemClickListener = new AlertListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {

                        try {


                            if (LogWriter.isLoggable(Log.INFO))
                                LogWriter.log(Log.DEBUG, "setOnItemClickListener view id : " + view.getId());

                            if (view.getId() == R.id.load_more) {
                                if (LogWriter.isLoggable(Log.INFO))
                                    LogWriter.log(Log.DEBUG, "setOnItemClickListener GEO_ALERT read_more_button clicked...");
                                new GeofenceLayoutTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } catch (Exception e) {
                            LogWriter.logException(e);
                        }
                    }
                };
            }
        }
    }

    /**
     * Created without an explicit Looper, so it handles messages on the looper of the thread that
     * builds the fragment.
     */
    public Handler handler = new Handler( ) {
        @Override
        public void handleMessage(Message msg) {
        	    if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.INFO, "BlockedSMSLogListView: Handler Msg: " + msg.what);
            switch (msg.what) {
                case 1:
                    // Message 1 reloads from the current lastAlertTime and replaces the adapter;
                    // other message codes do nothing.
                    new GeofenceLayoutTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        }
    };
}
