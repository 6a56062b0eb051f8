/*
 * Click handler for one family member entry. If the member has no known location, it closes the
 * side panel and shows a confirm dialog. Otherwise, for members within the allowed count, it
 * replaces that member's map marker with a tinted pin that shows the member's photo and last-seen
 * text. For members other than the current user it slides the detail panel open, and it animates
 * the camera to the location. It writes the chosen member id and destination coordinates into
 * shared activity fields, and memberMarkers keeps one marker per member uuid.
 */
package net.zaldavik.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetLocations;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Location;
import net.zaldavik.android.util.RoundedImageView;

class FamilyViewActivity$13 implements View.OnClickListener {
   public final FamilyViewActivity activity;
   public final Location location;
   public final String memberName;
   public final String memberUuid;
   /**
    * Cut-off compared against location.time in the same units. An older fix also shows the confirm
    * dialog after the marker is drawn.
    */
   public final long timestamp;
   /**
    * Position of the member, compared against the maxmemberfp config value to choose between a
    * marker and the upgrade prompt.
    */
   public final int index;

   public FamilyViewActivity$13(FamilyViewActivity activity, Location location, int index, String memberUuid, String memberName, long timestamp) {
      this.activity = activity;
      this.location = location;
      this.index = index;
      this.memberUuid = memberUuid;
      this.memberName = memberName;
      this.timestamp = timestamp;
   }

   @Override
   public final void onClick(View view) {
      // The floating action menu is collapsed on every click, before either branch runs.
      if(this.activity.fabMenu.isExpanded()) {
         this.activity.fabMenu.collapse();
      }

      Resources resources = this.activity.appResources;
      String name = this.memberName;
      String uuid = this.memberUuid;
      if(this.location == null) {
         // Visibility 0 is View.VISIBLE, so the panel is hidden only when it is currently shown.
         if(this.activity.slidePanel != null && this.activity.slidePanel.getVisibility() == 0) {
            FamilyViewActivity.hidePanel(this.activity.slidePanel);
         }

         // The placeholder and its leading space are stripped from the message, since there is no
         // location time to insert.
         FamilyViewActivity.showConfirmDialog(this.activity, uuid, name, resources.getString(2131952068).replace(" xxxxxx", ""));
      } else {
         // members past the allowed count get the upgrade prompt instead of a map marker
         int maxMembers = Integer.parseInt(Config.getString2("maxmemberfp"));
         // Example: with maxmemberfp set to "3", indexes 0 to 2 get a marker and index 3 gets the
         // upgrade prompt. A non-numeric config value makes parseInt throw NumberFormatException.
         if(this.index < maxMembers) {
            if(this.activity.memberMarkers != null) {
               // Any previous marker for this member is removed from the map before a new one is
               // added, so repeated taps leave a single marker per member.
               Marker oldMarker = (Marker)this.activity.memberMarkers.get(uuid);
               if(oldMarker != null) {
                  oldMarker.remove();
               }
            }

            this.activity.selectedMemberId = uuid;
            // Latitude and longitude arrive as strings, and parseDouble throws on null or
            // non-numeric text.
            this.activity.destLat = Double.parseDouble(this.location.latitude);
            this.activity.destLng = Double.parseDouble(this.location.longitude);
            // The detail panel slides open only for other members. Selecting the current user's
            // own uuid closes the panel instead.
            if(this.activity.slidePanel != null && !this.activity.selectedMemberId.equals(Config.getString2("uuidFP"))) {
               // Visibility 8 is View.GONE. The panel is measured at wrap-content size (-2), set
               // to width 0 and made visible, and FamilyViewActivity$21 then grows it to the
               // measured width over 500 ms.
               if(this.activity.slidePanel.getVisibility() == 8) {
                  FrameLayout panel = this.activity.slidePanel;
                  panel.measure(-2, -2);
                  int panelWidth = panel.getMeasuredWidth();
                  panel.getLayoutParams().width = 0;
                  panel.setVisibility(0);
                  Animation expand = new FamilyViewActivity$21(panel, panelWidth);
                  expand.setDuration(500L);
                  panel.startAnimation(expand);
               }
            } else if(this.activity.slidePanel != null && this.activity.slidePanel.getVisibility() == 0) {
               FamilyViewActivity.hidePanel(this.activity.slidePanel);
            }

            if(LogWriter.isLoggable(Log.DEBUG)) {
               LogWriter.log(Log.DEBUG, "qUuid : " + this.activity.selectedMemberId + " , qlat : " + this.activity.destLat + " , qlong : " + this.activity.destLng);
            }

            String lastSeen = GetLocations.formatLastSeenTime(uuid, "date");
            // The marker view is inflated off-screen and filled with pin, photo and last-seen
            // text, then rendered to a bitmap for the marker icon below.
            View markerView = ((LayoutInflater)this.activity.getSystemService("layout_inflater")).inflate(2131558495, null);
            ImageView pinView = (ImageView)markerView.findViewById(2131362461);
            int theme = CommonSettingsActivity.getIntPref(this.activity, 301, "key_app_theme");
            Drawable pin = this.activity.getResources().getDrawable(2131231053);
            // The "#FF" prefix makes the theme color fully opaque. For example, a six-digit hex
            // result such as 1E88E5 becomes #FF1E88E5 before Color.parseColor.
            pin.setColorFilter(Color.parseColor(new StringBuilder("#FF").append(BaseAppCompatActivity.getHexColor(theme)).toString()), PorterDuff.Mode.SRC_ATOP);
            pinView.setImageDrawable(pin);
            RoundedImageView photoView = (RoundedImageView)markerView.findViewById(2131362339);
            Bitmap photo = GetFamilyMembers.getMemberPhoto(uuid, Config.getFamilyId());
            photoView.setImageBitmap(photo);
            ((TextView)markerView.findViewById(2131362998)).setText(lastSeen);
            // When the map is not ready, no marker is drawn and the camera does not move. The
            // shared fields set above and the stale-location check below still run.
            if(this.activity.isMapReady) {
               // Installing this adapter on each click replaces whatever adapter was set before,
               // such as the title-only one from onMapReady.
               this.activity.map.setInfoWindowAdapter(new FamilyViewActivity$13$1(this));
               // Anchor (1, 1) pins the icon's bottom-right corner to the member's coordinates.
               MarkerOptions options = (new MarkerOptions()).position(new LatLng(Double.parseDouble(this.location.latitude), Double.parseDouble(this.location.longitude))).title(name).icon(BitmapDescriptorFactory.fromBitmap(FamilyViewActivity.viewToBitmap(this.activity, markerView))).anchor(1.0F, 1.0F);
               Marker marker = this.activity.map.addMarker(options);
               // The tag carries the Location to the info-window adapter, which casts it back.
               marker.setTag(this.location);
               marker.showInfoWindow();
               if(this.activity.memberMarkers != null) {
                  // The old entry is dropped before the new marker is stored under the same uuid.
                  this.activity.memberMarkers.remove(uuid);
                  this.activity.memberMarkers.put(uuid, marker);
               }
               GoogleMap map = this.activity.map;
               LatLng target = new LatLng(Double.parseDouble(this.location.latitude), Double.parseDouble(this.location.longitude));
               CameraUpdate update = CameraUpdateFactory.newLatLng(target);
               // The camera pans to the member over 2000 ms without changing zoom, and no
               // completion callback is passed.
               int duration = 2000;
               map.animateCamera(update, duration, null);
            }

            // Long.valueOf throws NumberFormatException if location.time is not a whole number.
            // Example: time 1000 with timestamp 5000 shows the dialog, while a time equal to or
            // later than the timestamp shows nothing.
            Long locationTime = Long.valueOf(this.location.time);
            if(locationTime.longValue() < this.timestamp) {
               String since = FamilyViewActivity.formatTimeAgo(Long.parseLong(this.location.time), true);
               // Here the placeholder is replaced with "since " plus the relative time from
               // formatTimeAgo, instead of being stripped.
               String message = resources.getString(2131952068).replace("xxxxxx", "since " + since);
               FamilyViewActivity.showConfirmDialog(this.activity, uuid, name, message);
            }
         } else {
            // The upgrade prompt receives the member uuid and the current family id from Config.
            Helper.showUpgradeToPremiumDialog(this.activity, this.activity.getResources().getString(2131952125), 2131231130, 3, this.memberUuid, Integer.valueOf(Config.getFamilyId()));
         }
      }

   }
}
