/*
 * Closes the dialog it is attached to and changes nothing else.
 */
package net.zaldavik.android;

import android.content.DialogInterface;

class PanicAlertHistoryCancelListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
