/*
 * Map-ready callback that stores the GoogleMap on the activity and sets isMapReady, which lets
 * marker code such as FamilyViewActivity$13 draw. It then turns on zoom controls, installs the
 * title-only info-window adapter and calls refreshMapView.
 */
package net.zaldavik.android;

import android.util.Log;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import net.zaldavik.android.monitor.util.LogWriter;

class FamilyViewActivity$3 implements OnMapReadyCallback {
   public final FamilyViewActivity activity;

   public FamilyViewActivity$3(FamilyViewActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onMapReady(GoogleMap googleMap) {
      // The map and the ready flag are set before refreshMapView runs.
      this.activity.map = googleMap;
      this.activity.isMapReady = true;
      if(LogWriter.isLoggable(Log.INFO)) {
         LogWriter.log(Log.DEBUG, "GoogleMap is ready...");
      }

      this.activity.map.getUiSettings().setZoomControlsEnabled(true);
      // A later member click replaces this title-only adapter with the location-info adapter.
      this.activity.map.setInfoWindowAdapter(new FamilyViewActivity$3$1(this));
      this.activity.refreshMapView();
   }
}
