/*
 * Dialog button handler that only cancels the dialog it was clicked in.
 */
package net.zaldavik.android;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
