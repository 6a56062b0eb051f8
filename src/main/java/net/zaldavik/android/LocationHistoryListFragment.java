/*
 * Shows up to the 50 most recent location records of one family member in a RecyclerView, or an
 * empty-state message when there are none. onCreate reads the member id from the hosting
 * activity's intent, and onCreateView builds the list views. onActivityCreated then runs the query
 * and attaches a LocationHistoryAdapter over the cursor. The fragment keeps that cursor: taps
 * reposition it to read a row id, and onDestroy closes it.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.DividerItemDecoration;

public class LocationHistoryListFragment extends Fragment {
	/**
	 * Shared with the adapter and with navigateToAlertInfo, and stays open until onDestroy.
	 */
	public Cursor cursor;
    public DatabaseInterface database = null;
	public String memberUuid;
	public RecyclerView recyclerView;
    public TextView emptyView;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        database = DatabaseInterface.getInstance();

		Intent intent = getActivity().getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras memberUuid stays null, and the query below then binds the text "null"
		// through String.valueOf.
		if (bundle != null) {
			memberUuid = bundle.getString("MEMBER_UUID");
			if (LogWriter.isLoggable(Log.DEBUG))
				LogWriter.log(Log.DEBUG, "uuid is  : " + memberUuid);
		}
	}

	@Override
    public final View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.locationhistory_list_fragment,
                container, false);
        emptyView = view.findViewById(R.id.whereami_locationlist_empty_id);
        // Stays hidden until onActivityCreated finds no rows.
        emptyView.setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerHorizontal = new DividerItemDecoration(
                getActivity(), Helper.dpToPx(0));
        recyclerView.addItemDecoration(dividerHorizontal);
        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // member id is bound as an argument instead of being concatenated into the SQL
        String mSelectCondition = "_memberid=? and "
				+ "_familyid="
				+ Config.getFamilyId();
        // The family id comes from Config, and the trailing clause asks for the newest _time
        // first, at most 50 rows.
        cursor = database.query(
                        "LOCATION", null, mSelectCondition,
                        new String[]{String.valueOf(memberUuid)},
                        "_time DESC limit 50");
		if (LogWriter.isLoggable(Log.DEBUG)) {
            if (cursor != null)
                LogWriter.log(Log.DEBUG, "cursor value  : " + cursor.getCount());
        }

        // If either view is missing, neither the adapter nor the empty message is set.
        if(recyclerView != null && emptyView != null) {
            if (cursor != null && cursor.getCount() > 0) {
                LocationHistoryAdapter adapter = new LocationHistoryAdapter(getActivity(), cursor);
                recyclerView.setAdapter(adapter);
                // Taps arrive as adapter positions and are passed on to navigateToAlertInfo.
                adapter.itemClickListener = this::navigateToAlertInfo;
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setText(getString(R.string.no_locationhistory_present));
                emptyView.setVisibility(View.VISIBLE);
            }
        }
	}

    /**
     * Uses the adapter position directly as a cursor row and reads its _id. AlertInfoActivity
     * receives that id as ALERT_ID, along with the member id and the type "location". With no
     * cursor, the id sent is 0.
     */
    private void navigateToAlertInfo(int position) {
        long familyLocationId = 0;
        if (cursor != null) {
            cursor.moveToPosition(position);
            familyLocationId = cursor.getLong(cursor
                    .getColumnIndex("_id"));
        }
        Intent activityIntent = new Intent(this.getActivity(),
                AlertInfoActivity.class);
        activityIntent.putExtra("ALERT_ID",
                familyLocationId);
        activityIntent
                .putExtra("MEMBER_UUID", memberUuid);
        activityIntent.putExtra("ALERT_TYPE",
                "location");
        getActivity().startActivity(activityIntent);
        // Replaces the default activity transition with short fades; it has to follow
        // startActivity to apply to it.
        getActivity().overridePendingTransition(
                R.anim.fade_in_short, R.anim.fade_out_short);
    }

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Releases the cursor opened in onActivityCreated, which the adapter was reading.
		if (cursor != null)
			cursor.close();
	}
}
