/*
 * Supplies the info windows for the home map's markers and is installed by the map-ready callback.
 */
package net.zaldavik.android.fragments;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class HomeFragment$11$1 implements GoogleMap.InfoWindowAdapter {
    public final HomeFragment$11 outerCallback;

    public HomeFragment$11$1(final HomeFragment$11 outerCallback) {
        this.outerCallback = outerCallback;
    }

    @Override
    public final View getInfoContents(final Marker marker) {
        ((TextView) this.outerCallback.fragment.getLayoutInflater().inflate(2131558580, null)).setText(marker.getTitle());
        // Both methods return null, so the Maps SDK falls back to its default info window for the
        // marker.
        return null;
    }

    @Override
    public final View getInfoWindow(final Marker marker) {
        return null;
    }
}
