/*
 * Dialog button listener that only cancels the dialog whose button was pressed.
 */
package net.zaldavik.android.fragments;

import android.content.DialogInterface;

class HomeFragment$20 implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.cancel();
    }
}
