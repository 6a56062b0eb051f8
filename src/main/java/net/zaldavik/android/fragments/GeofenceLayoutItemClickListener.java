/*
 * Implements TimelineAdapter.OnItemClickListener; onItemClick receives a tapped alert's number,
 * coordinates, time, text, address, sender, id and uuid and takes no action on them.
 */
package net.zaldavik.android.fragments;

import com.google.android.gms.maps.model.LatLng;

import net.zaldavik.android.adapters.TimelineAdapter;
import net.zaldavik.android.monitor.util.LogWriter;

class GeofenceLayoutItemClickListener implements TimelineAdapter.OnItemClickListener {
    @Override
    public void onItemClick(final String number, final double log, final double lat, final String h, final long time, String text, String address, LatLng args, String senderName, long id, String uuid) {
        try {
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }
}
