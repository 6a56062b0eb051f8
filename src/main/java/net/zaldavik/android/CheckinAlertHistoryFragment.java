/*
 * Lists up to 20 recent check-in messages for the current family and its members in a
 * RecyclerView, newest first. onCreate builds an SQL "_number" filter from the member list.
 * onCreateView inflates the layout and starts CheckinLayoutTask, which queries SMSHISTORY on a
 * pool thread and hands the cursor to AlertListAdapter on the main thread. The handler reruns that
 * task on message 1. The cursor stays in a field and is closed with the database when the view is
 * destroyed.
 */
package net.zaldavik.android;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.zoomimage.BaseFragment;

public class CheckinAlertHistoryFragment extends BaseFragment implements AlertHistoryActivity.onFragmentUpdateListener {

    public static final int BASE_INDEX = 0;
    public AlertListAdapter adapter;
    public RecyclerView recyclerView;
    public DatabaseInterface database = null;
    public String selection = "";
    public TextView emptyView;
    public Cursor cursor = null;


    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.INFO, "BlockedSMSLogListView: Handler Msg: " + msg.what);
            // Messages other than what == 1 are only logged.
            if (msg.what == 1) {
                new CheckinLayoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so recyclerView is already assigned here.
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        database = DatabaseInterface.getInstance();
        ArrayList<Member> memberList = GetFamilyMembers.getMemberList(Config.getFamilyId());
        // When the member list is null, selection stays empty and the query leaves out the member
        // clause.
        if (memberList != null) {
            LogWriter.log(Log.DEBUG, "members size : " + memberList.size());
            // With family "F" and members "a" and "b", the loop yields "_number='F' or _number='a'
            // or _number='b' ".
            selection = "_number=" + "'" + Config.getFamilyId() + "'";
            for (int i = 0; i < memberList.size(); i++) {
                // Quotes are doubled so a number cannot break out of the SQL literal
                String memberNumber = String.valueOf(memberList.get(i).uuid).replace("'", "''");
                selection = selection + " or " + "_number=" + "'" + memberNumber + "' ";
            }
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Selection Member :: " + selection);
        }
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.checkin_alert_history_fragment, container, false);
        recyclerView = v.findViewById(R.id.cardList);
        emptyView = v.findViewById(R.id.emptyElement);
        // The list loads as soon as the view exists; the adapter is attached in onPostExecute.
        new CheckinLayoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return v;

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onDestroyView() {
        // The cursor and database are released with the view, whose next onCreateView loads again.
        super.onDestroyView();
        if (cursor != null)
            cursor.close();
        if (database != null) {
            database.close();
        }
    }


    public class CheckinLayoutTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        public final Cursor doInBackground(Void... params) {
            String[] columns = {"_id", "_number", "time", "_text", "_type", "_msgtype", "_placeid"};
            // With that selection and family F, the query becomes "_familyid=F and (_number='F' or
            // ...) and (_msgtype='checkin')".
            String query = "_familyid" + "=" + Config.getFamilyId() + (selection.isEmpty() ? "" : " and (" + selection + ")") +
                    " and " + "(_msgtype='checkin')";
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "final selection :: " + query);
            // Kept in a field so onDestroyView can close it.
            cursor = database.query("SMSHISTORY", columns, query, null, "time DESC limit 20");
            return cursor;
        }

        @Override
        public final void onPostExecute(Cursor result) {
            if (result != null) {
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "cursor size :: " + result.getCount());
                adapter = new AlertListAdapter(activity, result, -1);
                recyclerView.setAdapter(adapter);
                // The empty view appears when the cursor has rows for no items, and also in the
                // null branch below.
                emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            // The text is set in both branches, so the empty view always reads noactivities when
            // visible.
            emptyView.setText(R.string.noactivities);
            activity.invalidateOptionsMenu();
        }

    }

}
