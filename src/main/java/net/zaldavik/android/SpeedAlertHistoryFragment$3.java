package net.zaldavik.android;

import android.content.DialogInterface;
import android.os.Message;
import android.view.View;

import java.util.Iterator;
import java.util.Set;

/**
 * Confirms a delete. Action 2 removes only the entries whose checkedStates value is true. Any
 * other action clears the whole history of type 1.
 */
class SpeedAlertHistoryFragment$3 implements DialogInterface.OnClickListener {
    public final SpeedAlertHistoryFragment fragment;
    public final int action;
    public final AlertHistoryActivity activity;

    public SpeedAlertHistoryFragment$3(SpeedAlertHistoryFragment fragment, int action, AlertHistoryActivity activity) {
        this.fragment = fragment;
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        if (action == 2) {
            Set<Long> selectedCalls = this.fragment.adapter.checkedStates.keySet();
            Iterator<Long> iterator = selectedCalls.iterator();
            while (iterator.hasNext()) {
                long resultColumnId = (Long) iterator.next();
                boolean isSelected = (Boolean) this.fragment.adapter.checkedStates.get(resultColumnId);
                if (!isSelected) {
                    continue;
                }
                this.fragment.adapter.deleteAlert(resultColumnId);
            }
        } else {
            this.fragment.adapter.clearHistory(1);
        }
        if (this.fragment.adapter != null) {
            AlertHistoryActivity.hasAlerts  = (this.fragment.adapter.getItemCount() > 0);
            this.fragment.activity.invalidateOptionsMenu();
        }
        dialog.cancel();
        // Resetting to now makes the reload start from the newest row instead of below the
        // previously loaded page.
        this.fragment.adapter.lastAlertTime = ""+System.currentTimeMillis();
        // Reload only while an instance is visible and onDestroy has not cleared the handler.
        if (this.fragment.handler != null && SpeedAlertHistoryFragment.isVisible) {
            this.fragment.handler.sendMessage(Message.obtain(this.fragment.handler, 1, null));
        }
        this.fragment.emptyView.setVisibility(this.fragment.adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        this.activity.updateUnreadCounts();
    }
}
