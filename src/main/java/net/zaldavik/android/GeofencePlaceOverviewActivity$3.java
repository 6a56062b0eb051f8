package net.zaldavik.android;

import android.content.DialogInterface;

import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.Connectivity;

class GeofencePlaceOverviewActivity$3 implements DialogInterface.OnClickListener {
    public final GeofencePlaceOverviewActivity activity;

    public GeofencePlaceOverviewActivity$3(GeofencePlaceOverviewActivity geofencePlaceOverviewActivity) {
        this.activity = geofencePlaceOverviewActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(final DialogInterface dialog, final int which) {
        // Admins delete right away. Others go through the password dialog, which starts the delete
        // after a 200 auth result.
        if (CommonSettingsActivity.isAdminMode()) {
            // With no connectivity listener registered, the tap does nothing.
            if (CallService.connectivityListener != null) {
                if (Connectivity.isConnected(activity)) {
                    activity.new GeofenceDeleteRequest().execute(new Integer[0]);
                } else {
                    Helper.showSettingsDialog(activity);
                }
            } else {
                String str = FamilyContant.tag;
            }
        } else {
            Place place = GeofencePlaceOverviewActivity.currentPlace;
            activity.showPasswordDialog(3);
        }
    }
}
