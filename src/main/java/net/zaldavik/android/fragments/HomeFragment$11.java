/*
 * Receives the GoogleMap once it is ready. It stores the map in the fragment, sets isMapReady,
 * turns off the zoom buttons and installs the info-window adapter before refreshing the map state.
 */
package net.zaldavik.android.fragments;

import android.util.Log;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import net.zaldavik.android.monitor.util.LogWriter;

class HomeFragment$11 implements OnMapReadyCallback {
    public final HomeFragment fragment;

    public HomeFragment$11(final HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMapReady(final GoogleMap googleMap) {
        this.fragment.googleMap = googleMap;
        this.fragment.isMapReady = true;
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "GoogleMap is ready...");
        }
        this.fragment.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.fragment.googleMap.setInfoWindowAdapter(new HomeFragment$11$1(this));
        // Runs last, after the map reference, flag and adapter are in place, so refreshMapState
        // works on a fully set-up map.
        this.fragment.refreshMapState();
    }
}
