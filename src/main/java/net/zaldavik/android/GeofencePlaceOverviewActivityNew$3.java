package net.zaldavik.android;

import android.content.DialogInterface;

import net.zaldavik.android.monitor.ZaldavikStartup;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.monitor.core.CallService;

class GeofencePlaceOverviewActivityNew$3 implements DialogInterface.OnClickListener {

    public final GeofencePlaceOverviewActivityNew activity;

    public GeofencePlaceOverviewActivityNew$3(GeofencePlaceOverviewActivityNew geofencePlaceOverviewActivityNew) {
        this.activity = geofencePlaceOverviewActivityNew;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        if (ChildSettingPreference.isAdminMode()) {
            if (CallService.connectivityListener != null) {
                if (Connectivity.isConnected(this.activity)) {
                    this.activity.new GeofenceDeleteRequest().execute(new Integer[0]);
                    return;
                } else {
                    Helper.showSettingsDialog(this.activity);
                    return;
                }
            }
            return;
        }
        this.activity.showPasswordDialog(3);
    }
}
