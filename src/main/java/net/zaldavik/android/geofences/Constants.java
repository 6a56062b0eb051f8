package net.zaldavik.android.geofences;

import java.util.HashMap;

import net.zaldavik.android.protocol.Place;

/**
 * The places behind the registered geofences, keyed by the geofence request id (the place id,
 * Place.address). Helper.buildGeofencingRequest fills it and unregisterGeofence clears it, and a
 * geofence transition is mapped back to its Place through it.
 */
public class Constants {

    public static final HashMap<String, Place> registry = new HashMap<String, Place>();
}
