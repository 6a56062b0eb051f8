/*
 * Shows speed alerts from the SMSHISTORY table in a RecyclerView, 20 rows at a time, for the
 * current family's members within a recent time window. onCreate builds an OR selection over
 * member uuids, onCreateView starts the first background query, and later queries come from the
 * load-more item or from a handler message after deletion. Load-more queries use the adapter's
 * lastAlertTime as an exclusive upper bound, so each page holds older rows than the one before.
 * When the list is empty, its button opens admin settings directly in admin mode, or after a
 * password prompt and an authorization request. A dialog listener deletes the checked alerts or
 * clears all history, then resets the time bound and asks for a reload.
 */
package net.zaldavik.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.zoomimage.BaseFragment;

/**
 * Nested tasks and listeners reach the shared state through the outer instance: the query cursor,
 * the adapter, the database handle, the member selection and the reload handler.
 */
public class SpeedAlertHistoryFragment extends BaseFragment implements AlertHistoryActivity.onFragmentUpdateListener {
    /**
     * Each query task overwrites this with its newest cursor, and onDestroyView closes whatever it
     * holds then.
     */
    public Cursor cursor;
    public AlertListAdapter adapter;
        public DatabaseInterface database = null;
    public LinearLayout emptyView;
    public RecyclerView recyclerView;
    /**
     * Static, so it is shared by every instance; it is true between onStart/onResume and
     * onPause/onStop, and the delete listener only sends a reload message while it is true.
     */
    public static boolean isVisible;
    /**
     * Stays empty when no member list is returned, in which case the query puts "0" in its place
     * so no rows match.
     */
    public String selection = "";
    /**
     * Message 1 starts a fresh query that replaces the adapter; onDestroy nulls this field, so
     * senders must check it for null first.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.INFO, "BlockedSMSLogListView: Handler Msg: " + msg.what);

            if (msg.what == 1) {
                new SpeedLayoutTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout manager is set here rather than in onCreateView; the query task attaches the
        // adapter later, on the UI thread.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = DatabaseInterface.getInstance();
        // Builds the selection before onCreateView starts the first query, which reads it from a
        // background thread.
        ArrayList<Member> members = GetFamilyMembers.getMemberList(Config.getFamilyId());
        if (members != null) {
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "members size : " + members.size());
            }
            for (int i = 0;  i < members.size(); i++) {
                // escape quotes for the SQL selection
                String n = String.valueOf(members.get(i).uuid).replace("'", "''");
                // The first member opens the clause without "or"; with uuids a and b the result is
                // "_number='a' or _number='b' ".
                if (i == 0) {
                    selection = "_number='"+n+"'";
                } else {
                    selection += " or _number='"+n+"' ";
                }
            }
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG,"Selection Member :: "+ selection);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.alert_recyclerview, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.call_recyclerview);
        emptyView = (LinearLayout) view.findViewById(R.id.alert_recyclerview_empty_view);
        TextView title_v = (TextView) view.findViewById(R.id.empty_alerts_title);
            // The empty view is shared with other alert screens, so its title, button text and
            // usage link are set for speed alerts here.
            title_v.setText(getResources().getString(R.string.empty_recent_calls_title));
        Button subscribe_btn = (Button) view.findViewById(R.id.subscribe_now_button);
                subscribe_btn.setText(getResources().getString(R.string.speed_limit_button));
                subscribe_btn.setOnClickListener(new SpeedLimitClickListener(this));
        // Hide SMS Usages
        TextView view_usages = (TextView) view.findViewById(R.id.view_sms_usages_history);
            view_usages.setVisibility(View.GONE);

        // Starts the first load as soon as the view exists; loadMore is false, so onPostExecute
        // creates the adapter.
        new SpeedLayoutTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Lets the delete listener see that the fragment is gone and skip sending reload messages.
        handler = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The database handle opened in onCreate is closed here together with the last cursor.
        isVisible = false;
        if (cursor != null)
            cursor.close();
        if (database != null)
            database.close();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isVisible = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isVisible = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        isVisible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isVisible = false;
    }

    // Asynchronous method to query database for logs
    public class SpeedLayoutTask extends AsyncTask<Void, Void, Cursor>
    {
        /**
         * True for load-more queries, whose rows are appended to the existing adapter instead of
         * replacing it.
         */
        public boolean loadMore = false;

        public SpeedLayoutTask(Boolean value) {
            loadMore = value;
        }

        // Outer fragment, used by the item click listener
        SpeedAlertHistoryFragment getFragment() {
            return SpeedAlertHistoryFragment.this;
        }

        @Override
        protected final Cursor doInBackground(Void... args) {
            String[] projection = {"_id", "_number", "time", "_text", "_type", "_msgtype"};
            // The configured value is a day count, and 86400000 is the number of milliseconds in a
            // day; 7 gives a lower bound 604800000 ms before now. A value that is not an integer
            // makes parseInt throw NumberFormatException.
            long offset_day = Integer.parseInt(Config.getString2("alerthistoryfp"));
            long time = System.currentTimeMillis() - ((long) offset_day * 86400000L);
            String startIndex = "" +time;
            // The exclusive upper bound is now on the first load and the adapter's lastAlertTime
            // after that, so a load-more query picks up where the shown list ends.
            String lastAlertTime = "" + System.currentTimeMillis();
                if (adapter != null) {
                    lastAlertTime = adapter.lastAlertTime;
                }
            StringBuilder selectCon = new StringBuilder();
            selectCon.append("_familyid=").append(Config.getFamilyId()).append(" ");
            // The member OR list is wrapped in parentheses so that its "or" terms do not bind with
            // the surrounding "and" conditions.
            selectCon.append("and (").append(selection.isEmpty() ? "0" : selection).append(") ");
            selectCon.append("and ");
            selectCon.append("_msgtype").append("=")
                    .append("'speed'").append(" ");
            selectCon.append("and ");
            // Produces "(time>=start and time<last)", a half-open window, so the row at
            // lastAlertTime is not loaded a second time.
            selectCon.append("(").append("time").append(">=").append(startIndex).append(" ")
                    .append("and").append(" ").append("time").append("<").append(lastAlertTime).append(")").append(" ");

            // The limit clause is passed with the sort order, so results come newest first and at
            // most 20 rows are returned per page.
            return cursor = database.query("SMSHISTORY", projection,  selectCon.toString(),
                    null, "time DESC limit 20");
        }

        @Override
        protected void onPostExecute(final Cursor data) {
            // A load-more result is appended, and the method returns before touching the empty
            // view or the click listener, which stay as set by the first load.
            if (loadMore && adapter != null) {
                adapter.loadAlerts(data, 1);
                adapter.notifyDataSetChanged();
                return;
            }
            if (data != null) {
                // A fresh query replaces any previous adapter, so rows loaded before are dropped
                // and the list starts from the newest page again.
                adapter = new AlertListAdapter(activity, data, 1);
                recyclerView.setAdapter(adapter);
                emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                // The listener keeps this task only to reach the outer fragment when load-more is
                // clicked.
                adapter.itemClickListener = new LoadMoreClickListener(this);
            } else {
                // Show Default Screen
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        static class LoadMoreClickListener implements AlertListAdapter.OnItemClickListener {
            public final SpeedAlertHistoryFragment.SpeedLayoutTask task;

            public LoadMoreClickListener(SpeedAlertHistoryFragment.SpeedLayoutTask task) {
                this.task = task;
            }

            @Override
            public void onItemClick(View view) {
                try {
                    if (LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.DEBUG, "setOnItemClickListener view id : " + view.getId());
                    // Only the load_more button acts. It starts a load-more on the outer fragment, which
                    // appends rows older than the adapter's lastAlertTime.
                    if (view.getId() == R.id.load_more) {
                        if (LogWriter.isLoggable(Log.INFO))
                            LogWriter.log(Log.DEBUG, "setOnItemClickListener SPEED read_more_button clicked...");
                        // A new task is needed because an AsyncTask instance can run only once;
                        // passing true makes it append instead of replace.
                        task.getFragment().new SpeedLayoutTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                } catch (Exception e) {
                    LogWriter.logException(e);
                }
            }
        }
    }

    /**
     * The progress dialog is built when the task is constructed, using the fragment's activity
     * field, so it must be created while that field is set.
     */
    public class sendAuthRequest extends AsyncTask<Void, Void, Integer> {
		public final ProgressDialog progressDialog = new ProgressDialog(activity);

		@Override
		protected final void onPreExecute() {
			// Runs on the UI thread before doInBackground; the dialog cannot be cancelled, so it
			// stays up until onPostExecute dismisses it.
			progressDialog.setTitle(getResources().getString(R.string.please_wait));
			progressDialog.setMessage(getResources().getString(R.string.verifying_admin_password));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
     	@Override
        protected final Integer doInBackground(Void... params) {
     	    // The arguments are passed to Shortcuts.authorize as they are; only the returned code
     	    // is used, and onPostExecute checks it for 200.
     	    int result = Shortcuts.authorize(2, false);
     	    if (LogWriter.isLoggable(Log.DEBUG)) {
     			LogWriter.log(Log.DEBUG, "result : " + result);
     		}
            return result;
            
     	}

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected final void onPostExecute(final Integer code) {
   				// code is the boxed int returned by doInBackground, so it is never null here.
   				if (code.intValue() == 200) {
                           Intent intent = new Intent(activity, MembersListMultipurposeActivity.class);
                           intent.putExtra(FamilyContant.tag, "AdminSettings");
                           startActivity(intent);
                           
   				} else {
   					Toast.makeText(activity, R.string.error_verify_admin_password, Toast.LENGTH_LONG).show();
   				}
   				// Dismisses the dialog only while the activity is still present, because
   				// dismissing a dialog whose window is gone can throw.
   				if (!Helper.isActivityGone(getActivity())) {
   	     			if (progressDialog != null && progressDialog.isShowing()) {
   	     				progressDialog.dismiss();
   	     			}
   	     		}

        }
    }

    static class SpeedLimitClickListener implements View.OnClickListener {
        public final SpeedAlertHistoryFragment fragment;

        public SpeedLimitClickListener(SpeedAlertHistoryFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View arg0) {
            // In admin mode no password is asked, and admin settings open at once.
            boolean adminMode = CommonSettingsActivity.isAdminMode();
            if (adminMode) {
                Intent intent = new Intent(this.fragment.activity, MembersListMultipurposeActivity.class);
                intent.putExtra(FamilyContant.tag, "AdminSettings");
                fragment.startActivity(intent);
            } else {
                     LayoutInflater li = LayoutInflater.from(this.fragment.activity);
                     View promptsView = li.inflate(R.layout.promptdialog, null);
                     AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.fragment.activity);
                     alertDialogBuilder.setTitle(R.string.admin_mode);
                     // The prompt shows the stored email id next to the hint so the user knows
                     // which account's password to enter.
                     alertDialogBuilder.setMessage(this.fragment.getResources().getString(R.string.alert_enter_password_hint) + " : "
                             + Config.getString2("emailid"));
                     alertDialogBuilder.setView(promptsView);
                     final EditText passwordInput = (EditText) promptsView.findViewById(R.id.password);
                     passwordInput.setSingleLine(true);
                     passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                     alertDialogBuilder
                             .setCancelable(false)
                             .setIcon(R.drawable.dialog_alert_red)
                             .setPositiveButton(fragment.getResources().getString(R.string.ok),
                                     new SubmitPasswordClickListener(fragment, passwordInput))
                             .setNegativeButton(fragment.getResources().getString(R.string.cancel), new CancelPasswordClickListener());
                     // create alert dialog
                     AlertDialog alertDialog = alertDialogBuilder.create();
                     // show it
                     alertDialog.show();
                 }
        }
    }

    static class DeleteAlertsClickListener implements DialogInterface.OnClickListener {
        public final SpeedAlertHistoryFragment fragment;
        public final int action;
        public final AlertHistoryActivity activity;

        public DeleteAlertsClickListener(SpeedAlertHistoryFragment fragment, int action, AlertHistoryActivity activity) {
            this.fragment = fragment;
            this.action = action;
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Action 2 deletes only the checked rows; any other action clears the whole history
            // with type 1.
            if (action == 2) {
                Set<Long> selectedCalls = this.fragment.adapter.checkedStates.keySet();
                Iterator<Long> iterator = selectedCalls.iterator();
                while (iterator.hasNext()) {
                    long resultColumnId = (Long) iterator.next();
                    // checkedStates keeps unchecked entries as false, so those entries are skipped
                    // and not deleted.
                    boolean isSelected = (Boolean) this.fragment.adapter.checkedStates.get(resultColumnId);
                    if (!isSelected) {
                        continue;
                    }
                    this.fragment.adapter.deleteAlert(resultColumnId);
                }
            } else {
                this.fragment.adapter.clearHistory(1);
            }
            // Updates the activity-wide hasAlerts flag, then rebuilds the options menu so its
            // items match the new row count.
            if (this.fragment.adapter != null) {
                AlertHistoryActivity.hasAlerts  = (this.fragment.adapter.getItemCount() > 0);
                this.fragment.activity.invalidateOptionsMenu();
            }
            dialog.cancel();
            // Resets the upper time bound to now, so the reload that follows starts again from the
            // newest alerts.
            this.fragment.adapter.lastAlertTime = ""+System.currentTimeMillis();
            // A reload is sent only while the fragment is alive and visible.
            if (this.fragment.handler != null && SpeedAlertHistoryFragment.isVisible) {
                this.fragment.handler.sendMessage(Message.obtain(this.fragment.handler, 1, null));
            }
            this.fragment.emptyView.setVisibility(this.fragment.adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            // Refreshes the unread counts after deletion.
            this.activity.updateUnreadCounts();
        }
    }

    static class CancelDeleteClickListener implements DialogInterface.OnClickListener {

        CancelDeleteClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    }

    static class CancelPasswordClickListener implements DialogInterface.OnClickListener {

        CancelPasswordClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    }

    static class SubmitPasswordClickListener implements DialogInterface.OnClickListener {
        public final SpeedAlertHistoryFragment fragment;
        public final EditText passwordInput;

        public SubmitPasswordClickListener(SpeedAlertHistoryFragment fragment, EditText passwordInput) {
            this.fragment = fragment;
            this.passwordInput = passwordInput;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Hides the soft keyboard before any further dialog or screen appears.
            InputMethodManager imm = (InputMethodManager) this.fragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.passwordInput.getWindowToken(), 0);
            String password = this.passwordInput.getText().toString();
            // An empty password does nothing further; the dialog still closes, because the
            // positive button dismisses it.
            if (!TextUtils.isEmpty(password)) {
                // The password is stored before the request starts, since sendAuthRequest takes no
                // arguments; if CallService.connectivityListener is null, the password is stored
                // but no request is made.
                Config.setString("adminpassword", password);
                if (CallService.connectivityListener != null) {
                    if (Connectivity.isConnected(this.fragment.activity)) {
                        // With a connection the authorization task runs; without one, a settings
                        // dialog is shown instead.
                        this.fragment.new sendAuthRequest().execute();
                    } else {
                        Helper.showSettingsDialog(this.fragment.activity);
                    }
                }
            }
        }
    }
}
