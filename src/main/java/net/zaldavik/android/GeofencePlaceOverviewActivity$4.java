package net.zaldavik.android;

import android.content.DialogInterface;

class GeofencePlaceOverviewActivity$4 implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(final DialogInterface dialog, final int which) {
        // Cancel closes the password dialog without storing the input.
        dialog.cancel();
    }
}
