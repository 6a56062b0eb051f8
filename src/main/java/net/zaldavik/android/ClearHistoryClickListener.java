/*
 * Handles a click in the dialog that confirms removing geofence alerts: it deletes either the
 * checked alerts or the whole history through the fragment's adapter, closes the dialog, and then
 * refreshes the state that depends on the list. That refresh updates the activity's alerts flag
 * and menu, resets the adapter's time bound, asks the fragment's handler to reload, and sets the
 * empty text.
 */
package net.zaldavik.android;

import android.content.DialogInterface;
import android.os.Message;
import android.view.View;

import net.zaldavik.android.monitor.util.Helper;

class ClearHistoryClickListener implements DialogInterface.OnClickListener {
    private final AlertHistoryActivity activity;
    private final int action;
    private final GeofenceAlertHistoryFragment fragment;

    public ClearHistoryClickListener(GeofenceAlertHistoryFragment fragment, int action, AlertHistoryActivity activity) {
        this.fragment = fragment;
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GeofenceAlertHistoryFragment geofenceFragment = fragment;
        // 2 deletes only the checked alerts, anything else clears the history
        if (action == 2) {
            // Only keys mapped to true are deleted; unchecked entries stay in the map and in the
            // list.
            for (Long i : (java.util.Set<Long>) geofenceFragment.adapter.checkedStates.keySet()) {
                if ((Boolean) geofenceFragment.adapter.checkedStates.get(i))
                    geofenceFragment.adapter.deleteAlert(i);
            }

        } else {
            geofenceFragment.adapter.clearHistory(0);
            geofenceFragment.adapter.clearHistory(2);
        }
        dialog.cancel();

        if(geofenceFragment.adapter != null) {
            AlertHistoryActivity.hasAlerts = geofenceFragment.adapter.getItemCount() > 0;
            geofenceFragment.activity.invalidateOptionsMenu();
        }

        // The fragment's query uses this as its exclusive upper time bound, so resetting it to now
        // lets the reload see every remaining alert.
        geofenceFragment.adapter.lastAlertTime = System.currentTimeMillis() + "";
        if (geofenceFragment.handler != null && SpeedAlertHistoryFragment.isVisible) {
            // Message 1 makes the fragment's handler start a fresh, non-paging load.
            geofenceFragment.handler.sendMessage(Message.obtain(geofenceFragment.handler,1,null));
        }

        // Without places the empty text stays hidden whatever the item count.
        if (!Helper.hasPlaces()) {
            geofenceFragment.emptyView.setVisibility(View.GONE);
        } else {
            geofenceFragment.emptyView.setVisibility(geofenceFragment.adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }

        activity.updateUnreadCounts();
    }
}
