/*
 * Dialog button handler that cancels the dialog it was pressed in, whichever button was used.
 */
package net.zaldavik.android.fragments;

import android.content.DialogInterface;

class HomeFragment$5 implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        dialog.cancel();
    }
}
