package net.zaldavik.android;

import android.content.DialogInterface;

class GeofencePlaceOverviewActivity$2 implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(final DialogInterface dialog, final int which) {
        // Cancel only closes the confirmation, and nothing is deleted.
        dialog.cancel();
    }
}
