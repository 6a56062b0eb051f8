package net.zaldavik.android;

import android.content.DialogInterface;

/**
 * Closes the dialog and changes nothing.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
