package net.zaldavik.android.models;

/**
 * One row of the LOCATION table as the location history list shows it: the row id, the fix time
 * in epoch ms and the position. Two items are equal when they stand for the same row, so a page
 * that is loaded again adds no duplicates.
 */
public class MyLocationData {

    public long id;
    public long time;
    public double latitude;
    public double longitude;

    public MyLocationData(long id, long time, double latitude, double longitude) {
        this.id = id;
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MyLocationData)) {
            return false;
        }
        return id == ((MyLocationData) obj).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
