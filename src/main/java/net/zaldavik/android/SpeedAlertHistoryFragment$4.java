package net.zaldavik.android;

import android.content.DialogInterface;

/**
 * Negative button that only closes the dialog, deleting nothing.
 */
class SpeedAlertHistoryFragment$4 implements DialogInterface.OnClickListener {

    SpeedAlertHistoryFragment$4() {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
