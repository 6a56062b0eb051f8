/*
 * Shows one family member's stored location history as a paged list, reading the LOCATION table 25
 * rows at a time, newest first. onCreate gets the shared database and the member id from the
 * hosting activity's intent, and may start background deletion of old ADDRESS and LOCATION rows.
 * onCreateView builds the RecyclerView and its scroll listener. onActivityCreated runs the first
 * query and installs the adapter, so it needs the views from onCreateView. The locations list,
 * lastLoadedTime and the loading flag are shared by the first load and the scroll listener, which
 * appends older pages by querying below lastLoadedTime.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.fastscroller.FastScrollerBuilder;
import net.zaldavik.android.models.MyLocationData;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;

public class LocationHistoryListFragmentNew extends Fragment {

    public RecyclerView recyclerView;
    public TextView emptyView;
    public DatabaseInterface database = null;
    public String memberUuid;
    /**
     * Holds the most recent query's cursor; both the first load and each page load reassign it,
     * and onDestroy closes whichever one is current.
     */
    public Cursor cursor;

    public int lastItemCount = 0;
    /**
     * Set while a page load is in progress so that repeated onScrolled calls do not start
     * overlapping queries.
     */
    public boolean loading = false;

    // Time of the oldest loaded location; the next page loads entries older than this
    public long lastLoadedTime = System.currentTimeMillis();

    /**
     * Rows loaded so far, in descending time order, because every page is appended after the pages
     * before it.
     */
    public final ArrayList<Object> locations = new ArrayList<>();

    public LocationHistoryAdapterNew adapter;

    /**
     * Builds the WHERE clause shared by every query and delete here. The member id is quoted and
     * escaped, and a null id becomes the escaped text "null". The family id from Config is
     * appended without quotes.
     */
    private String memberSelection() {
        return "_memberid=" + DatabaseUtils.sqlEscapeString(String.valueOf(memberUuid))
                + " and _familyid=" + Config.getFamilyId();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String selection = memberSelection();
        // The first page has no time bound: it is the 25 newest rows for this member.
        cursor = database.query("LOCATION", null, selection, null, "_time DESC limit 25");

        if (LogWriter.isLoggable(Log.DEBUG) && cursor != null) {
            LogWriter.log(Log.DEBUG, "cursor value  : " + cursor.getCount());
        }

        // The views exist only after onCreateView has run; if they are null, nothing is shown and
        // no adapter is created.
        if ((recyclerView != null) && (emptyView != null)) {
            if (cursor != null && cursor.getCount() > 0) {
                // Create array list item

                while (cursor.moveToNext()) {

                    MyLocationData locationData = new MyLocationData(
                            cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getLong(cursor.getColumnIndex("_time")),
                            cursor.getDouble(cursor.getColumnIndex("_latitude")),
                            cursor.getDouble(cursor.getColumnIndex("_longitude"))
                    );
                    locations.add(locationData);
                }


                adapter = new LocationHistoryAdapterNew(locations, database);
                recyclerView.setAdapter(adapter);


                // Seeds the paging cursor with the time of the adapter's last row, which is the
                // oldest row loaded, or with now if that row is not a MyLocationData.
                lastLoadedTime = !adapter.rows.isEmpty()
                        && adapter.rows.get(adapter.rows.size() - 1) instanceof MyLocationData
                        ? ((MyLocationData) adapter.rows.get(adapter.rows.size() - 1)).time
                        : System.currentTimeMillis();

                // Tapping an item opens AlertInfoActivityNew with the id the adapter passes, this
                // member's id, and the type "location".
                adapter.onItemClickListener = alertId -> {
                    Intent intent = new Intent(getActivity(), AlertInfoActivityNew.class);
                    intent.putExtra("ALERT_ID", alertId);
                    intent.putExtra("MEMBER_UUID", memberUuid);
                    intent.putExtra("ALERT_TYPE", "location");

                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                };
            } else {
                // With no rows, the list is hidden and the empty-state text is shown in its place.
                recyclerView.setVisibility(View.GONE);
                emptyView.setText(getString(R.string.no_alert));
                emptyView.setVisibility(View.VISIBLE);
            }
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = DatabaseInterface.getInstance();
        lastLoadedTime = System.currentTimeMillis();
        // memberUuid stays null when the intent has no extras, and memberSelection then matches
        // the literal text "null".
        Bundle bundle = getActivity().getIntent().getExtras();

        if (bundle != null) {
            memberUuid = bundle.getString("MEMBER_UUID");
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "uuid is  : " + memberUuid);
            }
        }


        // 604800000 ms is 7 days. The address cleanup runs only if the stored "delete_address"
        // time is more than a week old.
        long weekAgoTs = System.currentTimeMillis() - 604800000L;
        if (Config.getLongSafe("delete_address") < weekAgoTs) {
            new DeleteOldAddress().execute();
        }

        // 2592000000 ms is 30 days, so location cleanup runs at most about once a month.
        long monthAgoTs = System.currentTimeMillis() - 2592000000L;
        if (Config.getLongSafe("delete_locations") < monthAgoTs) {
            new DeleteOldLocations().execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_history_list_fragment, container, false);

        emptyView = view.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        FastScrollerBuilder fastScrollerBuilder = new FastScrollerBuilder(recyclerView);

        fastScrollerBuilder.build();

        // Paging rule: for example, with 25 items, a last visible position of 20 gives 25, which
        // is not greater than 25, so nothing loads. Position 21 gives 26, which is greater, so the
        // next page loads.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int itemCount = layoutManager.getItemCount();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // Load the next page of older locations when the end of the list comes near
                if (!loading && lastVisibleItemPosition + 5 > itemCount) {
                    loading = true;

                    String selection = memberSelection();
                    // Restricts the query to rows strictly older than the oldest row already
                    // loaded, so each page continues where the previous one ended.
                    selection += " AND _time<" + lastLoadedTime;

                    cursor = database.query("LOCATION", null, selection, null, "_time DESC limit 25");

                    ArrayList<Object> newItems = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        MyLocationData locationData = new MyLocationData(
                                cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getLong(cursor.getColumnIndex("_time")),
                                cursor.getDouble(cursor.getColumnIndex("_latitude")),
                                cursor.getDouble(cursor.getColumnIndex("_longitude"))
                        );

                        // The duplicate check uses MyLocationData equality, so it drops only the
                        // rows that equals() matches.
                        if (!locations.contains(locationData)) {
                            newItems.add(locationData);
                        }
                    }

                    locations.addAll(newItems);
                    LocationHistoryAdapterNew currentAdapter = LocationHistoryListFragmentNew.this.adapter;
                    if (currentAdapter != null) {
                        int prevSize = currentAdapter.getItemCount();
                        int added = currentAdapter.getItemCount() - prevSize;
                        // Rebuilds the adapter's rows from the whole locations list, not only from
                        // the new items.
                        currentAdapter.rebuildRows(locations);
                        if (added > 0)
                            currentAdapter.notifyItemRangeInserted(prevSize, added);

                        loading = false;
                        // The last element is the oldest row loaded, because pages are appended in
                        // descending time order. An empty list keeps the previous bound.
                        lastLoadedTime = locations.isEmpty() ? lastLoadedTime : ((MyLocationData) locations.get(locations.size() - 1)).time;
                    } else {
                        // If no adapter exists because the first load found nothing, the first
                        // rows from scrolling create one. In that branch loading is not cleared
                        // here.
                        adapter = new LocationHistoryAdapterNew(locations, database);
                        LocationHistoryListFragmentNew.this.recyclerView.setAdapter(adapter);
                    }
                }
                // Clears the loading flag once the adapter's item count has changed since the last
                // recorded count.
                if (itemCount > 0 && loading && itemCount != lastItemCount) {
                    loading = false;
                    lastItemCount = itemCount;
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    public class DeleteOldAddress extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            // Deletes ADDRESS rows older than 30 days (2592000000 ms) for all members, even though
            // the check in onCreate uses a one-week interval.
            long daysAgoTs = System.currentTimeMillis() - 2592000000L;
            String condition = "_time<" + daysAgoTs;
            if (database != null) {
                database.deleteRows("ADDRESS", null, condition);
                // The time stamp is written only when the database exists, so a skipped run is
                // tried again on the next onCreate.
                Config.setLong("delete_address", System.currentTimeMillis());
            }
            return null;
        }
    }

    public class DeleteOldLocations extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // 7776000000 ms is 90 days, and only this member's rows in the current family are
            // deleted.
            long daysAgoTs = System.currentTimeMillis() - 7776000000L;
            String condition = memberSelection()
                    + " and _time<" + daysAgoTs;
            if (database != null) {
                int count = database.deleteRows("LOCATION", null, condition);
                Config.setLong("delete_locations", System.currentTimeMillis());

                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "DeleteOldLocations count : " + count);
                }

            }
            return null;
        }
    }
}
