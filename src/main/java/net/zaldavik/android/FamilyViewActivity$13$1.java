/*
 * Info-window adapter installed by the member click handler FamilyViewActivity$13. It renders a
 * location view from the marker's title and Location tag, and reaches the activity through that
 * handler.
 */
package net.zaldavik.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import net.zaldavik.android.protocol.Location;

class FamilyViewActivity$13$1 implements GoogleMap.InfoWindowAdapter {
   public final FamilyViewActivity$13 clickListener;

   public FamilyViewActivity$13$1(FamilyViewActivity$13 clickListener) {
      this.clickListener = clickListener;
   }

   @Override
   public final View getInfoContents(Marker marker) {
      View view = this.clickListener.activity.getLayoutInflater().inflate(2131558492, null);
      // The marker tag is set to the member's Location when the marker is added, and any other tag
      // type throws ClassCastException here.
      Location location = (Location)marker.getTag();
      FamilyViewActivity.fillLocationInfo(this.clickListener.activity, view, marker.getTitle(), location);
      return view;
   }

   @Override
   public final View getInfoWindow(Marker marker) {
      // Null keeps the platform frame, so the body comes from getInfoContents.
      return null;
   }
}
