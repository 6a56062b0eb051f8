/*
 * Info-window adapter installed when the map first becomes ready. It shows only the marker title,
 * in an inflated TextView inside the default window frame.
 */
package net.zaldavik.android;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class FamilyViewActivity$3$1 implements GoogleMap.InfoWindowAdapter {
   public final FamilyViewActivity$3 mapReadyCallback;

   public FamilyViewActivity$3$1(FamilyViewActivity$3 mapReadyCallback) {
      this.mapReadyCallback = mapReadyCallback;
   }

   @Override
   public final View getInfoContents(Marker marker) {
      // The root of the inflated layout must be a TextView, otherwise the cast throws
      // ClassCastException.
      TextView titleView = (TextView)this.mapReadyCallback.activity.getLayoutInflater().inflate(2131558580, null);
      String title = marker.getTitle();
      titleView.setText(title);
      return titleView;
   }

   @Override
   public final View getInfoWindow(Marker marker) {
      // Null keeps the default frame around the contents from getInfoContents.
      return null;
   }
}
