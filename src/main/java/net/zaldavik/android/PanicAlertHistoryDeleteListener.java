/*
 * Confirm handler for the panic history delete dialog. It deletes each checked alert (mode 2) or
 * clears the history, then refreshes the menu, the empty text and the unread counts.
 */
package net.zaldavik.android;

import android.content.DialogInterface;
import android.os.Message;
import android.view.View;

import java.util.Set;

/**
 * Confirm listener of the delete dialog: removes the checked panic alerts when the mode is 2,
 * otherwise clears the history.
 */
class PanicAlertHistoryDeleteListener implements DialogInterface.OnClickListener {
	public final PanicAlertHistoryFragment fragment;
	public final int which;
	public final AlertHistoryActivity activity;

	public PanicAlertHistoryDeleteListener(PanicAlertHistoryFragment fragment, int which, AlertHistoryActivity activity) {
		this.fragment = fragment;
		this.which = which;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The mode stored at construction decides the action, and the which argument of the
		// clicked button is ignored.
		if (this.which == 2) {
			for (Long entry : (Set<Long>) this.fragment.adapter.checkedStates.keySet()) {
				if ((Boolean) this.fragment.adapter.checkedStates.get(entry)) {
					this.fragment.adapter.deleteAlert(entry);
				}
			}
		} else
			this.fragment.adapter.clearHistory(4);
		dialog.cancel();
		if (this.fragment.adapter != null) {
			// hasAlerts is static, so the activity's menu reads it when rebuilt.
			AlertHistoryActivity.hasAlerts = this.fragment.adapter.getItemCount() > 0;
			this.fragment.activity.invalidateOptionsMenu();
		}
		// Resetting lastAlertTime to now makes the next load query from the newest alert again.
		this.fragment.adapter.lastAlertTime = System.currentTimeMillis() + "";
		// Message 1 makes the fragment reload its first page. It is sent only while the handler is
		// alive and SpeedAlertHistoryFragment.isVisible is set.
		if ((this.fragment.handler != null) && (SpeedAlertHistoryFragment.isVisible)) {
			this.fragment.handler.sendMessage(Message.obtain(this.fragment.handler, 1, null));
		}
		this.fragment.emptyText.setVisibility((this.fragment.adapter.getItemCount() > 0) ? View.GONE : View.VISIBLE);
		this.activity.updateUnreadCounts();
	}
}
