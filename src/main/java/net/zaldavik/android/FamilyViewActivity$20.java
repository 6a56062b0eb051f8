/*
 * Fused-location callback that turns the first accurate enough fix into a text share. It stops
 * further updates, fills a string template with the coordinates, opens a share chooser and logs a
 * Share_Location analytics event. A null fix instead prompts the user with either the
 * enable-location dialog or the permission dialog.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

class FamilyViewActivity$20 extends LocationCallback {
   public final FamilyViewActivity activity;

   public FamilyViewActivity$20(FamilyViewActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onLocationResult(LocationResult result) {
      super.onLocationResult(result);
      Location lastLocation = result.getLastLocation();
      if(LogWriter.isLoggable(Log.DEBUG)) {
         LogWriter.log(Log.DEBUG, "FusedLocationManager : Location updated : " + lastLocation);
      }

      // With no fix and the activity still alive, location being switched off brings up the
      // enable-location prompt, and otherwise the permission dialog is shown.
      if(lastLocation == null) {
         if(!Helper.isActivityGone(this.activity)) {
            if(!Helper.isLocationEnabled(this.activity)) {
               Helper.showEnableLocationDialog(this.activity);
            } else {
               Helper.showLocationPermissionDialog(this.activity);
            }
         }
      } else if(lastLocation.getAccuracy() <= 30.0F) {
         // share only once the fix is accurate enough
         this.activity.fusedLocationManager.stopLocationUpdates();
         String latitude = String.valueOf(lastLocation.getLatitude());
         String longitude = String.valueOf(lastLocation.getLongitude());
         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         // The xxlatxx and xxlngxx tokens in the template are replaced with the decimal
         // coordinates produced by String.valueOf.
         intent.putExtra("android.intent.extra.TEXT", this.activity.getString(2131952418).replace("xxlatxx", latitude).replace("xxlngxx", longitude));
         this.activity.startActivity(Intent.createChooser(intent, this.activity.getString(2131952417)));
         AnalyticsHelper.logEvent2(this.activity, "Share_Location", null);
      }

   }
}
