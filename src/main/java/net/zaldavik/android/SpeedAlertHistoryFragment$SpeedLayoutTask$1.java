package net.zaldavik.android;

import android.os.AsyncTask;
import android.view.View;

import net.zaldavik.android.monitor.util.LogWriter;

/**
 * Click listener attached to each newly built adapter.
 */
class SpeedAlertHistoryFragment$SpeedLayoutTask$1 implements AlertListAdapter.OnItemClickListener {
    public final SpeedAlertHistoryFragment.SpeedLayoutTask task;

    public SpeedAlertHistoryFragment$SpeedLayoutTask$1(SpeedAlertHistoryFragment.SpeedLayoutTask task) {
        this.task = task;
    }

    @Override
    public void onItemClick(View view) {
        // Exceptions are logged and swallowed, so a failed click does not end the app.
        try {
            if (LogWriter.isLoggable(4))
                LogWriter.log(3, "setOnItemClickListener view id : " + view.getId());
            // Only the load_more button acts. It starts a load-more on the outer fragment, which
            // appends rows older than the adapter's lastAlertTime.
            if (view.getId() == R.id.load_more) {
                if (LogWriter.isLoggable(4))
                    LogWriter.log(3, "setOnItemClickListener SPEED read_more_button clicked...");
                task.getFragment().new SpeedLayoutTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }
}
