/*
 * Positive-button handler of the plain delete confirmation, used when no password is required; it
 * starts the background delete only when a connection exists.
 */
package net.zaldavik.android;

import android.content.DialogInterface;

import net.zaldavik.android.monitor.ZaldavikStartup;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.monitor.core.CallService;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    private final GeofenceGridActivityNew activity;

    public DeleteConfirmListener(GeofenceGridActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // While CallService.connectivityListener is null, nothing is started at all.
        if (CallService.connectivityListener != null) {
            //check if there is any connection
            if (Connectivity.isConnected(activity)) {
                activity.new GeofenceDeleteRequest().execute();
            } else {
                // Offline, the settings dialog is offered instead of starting the request.
                Helper.showSettingsDialog(activity);
            }
        }
    }
}
