package net.zaldavik.android.monitor.core.listener;

/**
 * Live capture of this device's position. locationSource is the shared source of live fixes,
 * null while no capture runs; timerId is the capture's timer, -1 when none.
 */
public class GPSLiveCaptureNew {

    public static GPSListener locationSource = null;

    public int timerId;

    public GPSLiveCaptureNew(int timerId) {
        this.timerId = timerId;
    }

    /**
     * A coordinate inside the valid ranges, other than 0,0, which the app uses for "no fix".
     */
    public static boolean isValidCoordinate(double latitude, double longitude) {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && (latitude != 0 || longitude != 0);
    }
}
