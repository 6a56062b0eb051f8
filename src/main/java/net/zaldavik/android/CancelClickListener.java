package net.zaldavik.android;

import android.content.DialogInterface;

/**
 * Closes the dialog and changes nothing.
 * cancel() fires the dialog's cancel listener before dismissing it, unlike dismiss().
 */
class CancelClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
