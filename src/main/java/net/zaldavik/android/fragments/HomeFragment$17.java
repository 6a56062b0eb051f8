/*
 * Handles a tap on a member entry by centring the map on that member's marker and raising the
 * marker above the others.
 */
package net.zaldavik.android.fragments;

import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;

class HomeFragment$17 implements View.OnClickListener {
    public final HomeFragment fragment;
    public final String markerKey;

    public HomeFragment$17(final HomeFragment fragment, final String markerKey) {
        this.fragment = fragment;
        this.markerKey = markerKey;
    }

    @Override
    public final void onClick(final View view) {
        // A null key, or a key with no entry in memberMarkers, leaves the map untouched.
        if (this.markerKey != null) {
            final Marker marker = this.fragment.memberMarkers.get(this.markerKey);
            if (marker != null) {
                // The zoom level is fixed at 15, whatever the zoom was before; the camera animates
                // there.
                this.fragment.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15.0f));
                for (final Map.Entry<String, Marker> entry : this.fragment.memberMarkers.entrySet()) {
                    // Markers are compared by reference. The tapped marker gets z-index 1 and
                    // every other marker gets 0, so it draws on top where markers overlap.
                    if (entry.getValue() == marker) {
                        entry.getValue().setZIndex(1.0f);
                    } else {
                        entry.getValue().setZIndex(0.0f);
                    }
                }
            }
        }
    }
}
