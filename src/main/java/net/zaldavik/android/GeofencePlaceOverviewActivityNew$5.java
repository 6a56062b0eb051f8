package net.zaldavik.android;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class GeofencePlaceOverviewActivityNew$5 implements View.OnClickListener {

    public final AlertDialog alertDialog;

    public GeofencePlaceOverviewActivityNew$5(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onClick(View v) {
        this.alertDialog.dismiss();
    }
}
