package net.zaldavik.android;

import android.content.DialogInterface;

class GeofencePlaceOverviewActivityNew$2 implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
