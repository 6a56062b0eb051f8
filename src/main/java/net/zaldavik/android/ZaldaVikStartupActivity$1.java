package net.zaldavik.android;

import android.content.DialogInterface;

/**
 * The OK handler for the help dialog. It only cancels the dialog.
 */
class ZaldaVikStartupActivity$1
        implements DialogInterface.OnClickListener {

    ZaldaVikStartupActivity$1() {
        super();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
