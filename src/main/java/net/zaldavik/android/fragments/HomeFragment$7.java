/*
 * Handles the outcome of a location-settings check. A successful result needs no action. A failure
 * the user can resolve opens the system dialog with request code 1002; one that cannot be
 * resolved, or whose dialog fails to start, falls back to the app's enable-location dialog.
 */
package net.zaldavik.android.fragments;

import net.zaldavik.android.monitor.util.Helper;

class HomeFragment$7 implements com.google.android.gms.tasks.OnCompleteListener<com.google.android.gms.location.LocationSettingsResponse> {
    public final HomeFragment fragment;

    public HomeFragment$7(HomeFragment homeFragment) {
        fragment = homeFragment;
    }

    @Override
    public final void onComplete(final com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> task) {
        try {
            // getResult rethrows a failed task's ApiException, which sends every failure into the
            // status switch below. The response itself is not used.
            com.google.android.gms.location.LocationSettingsResponse response = task.getResult(com.google.android.gms.common.api.ApiException.class);
        } catch (com.google.android.gms.common.api.ApiException exception) {
            switch (exception.getStatusCode()) {
                case com.google.android.gms.location.LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                    try {
                        // Any other status code is ignored without a dialog. The system dialog's
                        // outcome goes to the activity's result handling under request code 1002,
                        // not to this listener.
                        com.google.android.gms.common.api.ResolvableApiException resolvable = (com.google.android.gms.common.api.ResolvableApiException) exception;
                        // Show the dialog by calling startResolutionForResult().
                        resolvable.startResolutionForResult(fragment.activity, 1002);
                    } catch (android.content.IntentSender.SendIntentException e) {
                        Helper.showEnableLocationDialog(fragment.activity);
                    }
                    break;
                }
                case com.google.android.gms.location.LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    Helper.showEnableLocationDialog(fragment.activity);
                    break;
            }
        }
    }
}
