package net.zaldavik.android;

import android.content.DialogInterface;

/**
 * Cancel button of the admin password prompt. It closes the prompt without saving or verifying
 * anything.
 */
class SpeedAlertHistoryFragment$5 implements DialogInterface.OnClickListener {

    SpeedAlertHistoryFragment$5() {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
