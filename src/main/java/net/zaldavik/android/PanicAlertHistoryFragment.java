/*
 * Lists panic alerts from the SMSHISTORY table in a RecyclerView, 20 at a time, newest first.
 * onCreate builds a filter matching the family id and each member uuid. Each PanicLayoutTask
 * queries rows older than the adapter's lastAlertTime on a thread pool. Back on the main thread,
 * it either appends them to the existing adapter or builds a new adapter and picks the empty
 * layout, the empty text or the list. Handler message 1, sent by the delete listener, starts a
 * fresh load.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.zoomimage.BaseFragment;

public class PanicAlertHistoryFragment extends BaseFragment implements AlertHistoryActivity.onFragmentUpdateListener {
	public DatabaseInterface database = null;
	public AlertListAdapter adapter;
	public Cursor cursor;
	public LinearLayout emptyLayout;
	/**
	 * This stays empty when the member list is null, and queries then filter by family id alone.
	 */
	public String selection="";
	public RecyclerView recyclerView;
	public TextView emptyText;
	public static final int DEFAULT_INT = 0;
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
		linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
	}

	/**
	 * The Handler is bound to the looper of the thread that constructs the fragment. It is set to
	 * null in onDestroy, so senders that check it stop posting.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (LogWriter.isLoggable(Log.INFO)) LogWriter.log(Log.INFO, "BlockedSMSLogListView: Handler Msg: "+msg.what);
			if(msg.what == 1){
				new PanicLayoutTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}	};
		
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = new DatabaseInterface(this.activity);
        	// onCreate runs before onCreateView starts the first load, so the first query already
        	// has this filter.
        	ArrayList<Member> list = GetFamilyMembers.getMemberList(Config.getFamilyId());
            if(list!=null){
				LogWriter.log(Log.DEBUG, "members size : "+list.size());
				// Values are quoted with sqlEscapeString: family id 42 and a member uuid abc give
				// "_number='42' or _number='abc' ".
				selection= "_number="+DatabaseUtils.sqlEscapeString(String.valueOf(Config.getFamilyId()));
				for (int j = 0; j < list.size(); j++) {
					String num =list.get(j).uuid;
					selection +=" or _number="+DatabaseUtils.sqlEscapeString(String.valueOf(num))+" ";
				}
				if(LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "Selection Member :: "+selection);
			}
	}
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alert_history_layout, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.eventList);
		emptyText = (TextView) view.findViewById(R.id.empty);
		emptyLayout=(LinearLayout)view.findViewById(R.id.ll_empty_view);
		Button button = (Button) view.findViewById(R.id.btn_go_to_pref);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CommonSettingsActivity.class).putExtra("op", 898));
			}
		});
		new PanicLayoutTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return view;
	}
	@Override
	public final void onDestroy() {
		super.onDestroy();
		handler = null;
		if(cursor != null) {
			// The cursor last stored by a load task is closed together with the fragment.
			cursor.close();
		}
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
	public class PanicLayoutTask extends AsyncTask<Void, Void, Cursor> {
		/**
		 * true appends the next page to the existing adapter instead of replacing it.
		 */
		public boolean readMore=false;
		public PanicLayoutTask(Boolean isMore){
			readMore=isMore;
		}
		@Override
		public final Cursor doInBackground(Void... params) {
			String[] column = new String[]{"_id", "_number", "time", "_text", "_type", "_msgtype", "_placeid"};
			// Without an adapter, the upper bound is the current time, so the first page holds the
			// newest alerts. Later loads use the adapter's lastAlertTime.
			String lastAlertTime=System.currentTimeMillis()+"";
			if (adapter != null) {
				lastAlertTime=adapter.lastAlertTime;
			}
			// For family id 7 with member filter F and bound T, the query is "_familyid=7 and (F)
			// and (time>=0 and time<T) and (_msgtype='Panic')".
			String  selection="_familyid="+Config.getFamilyId()+ (PanicAlertHistoryFragment.this.selection.isEmpty() ? "" : " and (" + PanicAlertHistoryFragment.this.selection + ")") + " and (";
			selection+="time>=0";
			selection+=" and time<"+lastAlertTime+")";
			selection += " and (_msgtype='Panic')";

			// The last argument carries both the ordering and the page size of 20.
			Cursor cursor = database.query("SMSHISTORY",
					column, selection, null, "time DESC limit 20");
			// This is written from the worker thread and is the cursor that onDestroy closes.
			PanicAlertHistoryFragment.this.cursor = cursor;
			if(LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "final selection :: "+selection+"cursor size : "+cursor.getCount());
			return cursor;
		}
		@Override
		public final void onPostExecute(final Cursor cursor) {
			if(LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "isReadMoreClicked :: "+readMore+"cursor size : "+cursor.getCount());
			// A read-more load adds rows with loadAlerts and returns early, so the empty views and
			// click listener set below stay as they were.
			if(readMore &&adapter!=null){
				adapter.loadAlerts(cursor, 2);
				adapter.notifyDataSetChanged();
				return;
			}
			String panicContact = CommonSettingsActivity.getStringPref(getActivity(),  "key_contact", "");
			if(LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "panicContact ["+panicContact+"]");
	        
			if (cursor != null) {
				if(LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "cursor size :: "+cursor.getCount());
				PanicAlertHistoryFragment.this.adapter =new AlertListAdapter(activity,cursor,2);
				recyclerView.setAdapter(PanicAlertHistoryFragment.this.adapter);
				if (LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "custAdapter.getItemCount() :: "+PanicAlertHistoryFragment.this.adapter.getItemCount());
				if(PanicAlertHistoryFragment.this.adapter.getItemCount()==0) {
					// With no alerts, an unset panic contact (empty, or equal to the not_set
					// string) shows the layout with the settings button. Otherwise the plain empty
					// text is shown.
					if((panicContact.isEmpty())||panicContact.equals(getString(R.string.not_set))){
						emptyLayout.setVisibility(View.VISIBLE);
						emptyText.setVisibility(View.GONE);
					}
					else{
						emptyLayout.setVisibility(View.GONE);
						emptyText.setVisibility(View.VISIBLE);
					}
				}else {
					emptyLayout.setVisibility(View.GONE);
					emptyText.setVisibility(View.GONE);
				}
				// The listener reacts only to the load_more view, by starting a read-more task,
				// and ignores other clicks.
				PanicAlertHistoryFragment.this.adapter.itemClickListener = new AlertListAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View view) {
						try {
							if (LogWriter.isLoggable(Log.INFO)) {
								LogWriter.log(Log.DEBUG, "setOnItemClickListener view id : " + view.getId());
							}
							if (view.getId() == R.id.load_more) {
								if (LogWriter.isLoggable(Log.INFO)) {
									LogWriter.log(Log.DEBUG, "setOnItemClickListener PANIC read_more_button clicked...");
								}
								new PanicLayoutTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						} catch (Exception e) {
							LogWriter.logException(e);
						}
					}
				};
			}
			else{
				if((panicContact.isEmpty())||panicContact.equals(getString(R.string.not_set))){
					emptyLayout.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
				}
				else{
					emptyLayout.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
				}
			}
			// The empty text is set on each full load, whichever empty view is showing.
			emptyText.setText(R.string.tap_and_hold);
			// Asks the activity to rebuild its options menu now that the list has been reloaded.
			activity.invalidateOptionsMenu();
		}
	}
}
