/*
 * Info-window adapter that fills the default map info-window frame with a location view, built
 * from the tapped marker's title and the Location stored as its tag.
 */
package net.zaldavik.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import net.zaldavik.android.protocol.Location;

class FamilyViewActivity$12 implements GoogleMap.InfoWindowAdapter {
   public final FamilyViewActivity activity;

   public FamilyViewActivity$12(FamilyViewActivity activity) {
      this.activity = activity;
   }

   @Override
   public final View getInfoContents(Marker marker) {
      View view = this.activity.getLayoutInflater().inflate(2131558492, null);
      // The marker tag must hold a protocol Location, and a tag of any other type throws
      // ClassCastException.
      Location location = (Location)marker.getTag();
      FamilyViewActivity.fillLocationInfo(this.activity, view, marker.getTitle(), location);
      return view;
   }

   @Override
   public final View getInfoWindow(Marker marker) {
      // Returning null keeps the platform's window frame, so only getInfoContents supplies the
      // body.
      return null;
   }
}
