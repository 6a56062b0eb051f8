/*
 * Completion listener for a location-settings check. When the check fails with status 6, it asks
 * the system to show its resolution dialog, and the result returns to the activity under request
 * code 1002. If that dialog cannot be sent, or the status is 8502, the app's own enable-location
 * dialog is shown instead.
 */
package net.zaldavik.android;

import android.content.IntentSender;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.zaldavik.android.monitor.util.Helper;

class FamilyViewActivity$2 implements OnCompleteListener<LocationSettingsResponse> {
   public final FamilyViewActivity activity;

   public FamilyViewActivity$2(FamilyViewActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onComplete(Task<LocationSettingsResponse> task) {
      try {
         // getResult(ApiException.class) rethrows a settings failure as ApiException, which the
         // status switch below handles. On success nothing further happens.
         LocationSettingsResponse response = (LocationSettingsResponse)task.getResult(ApiException.class);
      } catch (ApiException e) {
         switch(e.getStatusCode()) {
         case 6:
            // location settings can be fixed by the user through a system dialog
            try {
               ResolvableApiException resolvable = (ResolvableApiException)e;
               resolvable.startResolutionForResult(this.activity, 1002);
            } catch (IntentSender.SendIntentException sendException) {
               Helper.showEnableLocationDialog(this.activity);
            }
            break;
         // Any status code other than 6 and 8502 is ignored.
         case 8502:
            Helper.showEnableLocationDialog(this.activity);
         }
      }

   }
}
