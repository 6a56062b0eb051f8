package net.zaldavik.android.monitor.protocol;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import net.zaldavik.android.monitor.util.Helper;

/**
 * One position fix of this device: range is the accuracy in metres, speed in m/s, battery the
 * level in percent and charging 1 while charging, else 0. Serialised as
 * <gps timestamp=".." latitude=".." longitude=".." range=".." speed=".." battery=".." charging=".."/>.
 */
public class GPSEvent extends BaseEvent {

    public double latitude;
    public double longitude;
    public float range;
    public float speed;
    public int battery;
    public int charging;

    @Override
    public Element buildElement(Document document) {
        Element element = document.createElement("gps");
        Helper.setEscapedAttribute(element, "timestamp", String.valueOf(timestamp));
        Helper.setEscapedAttribute(element, "latitude", String.valueOf(latitude));
        Helper.setEscapedAttribute(element, "longitude", String.valueOf(longitude));
        Helper.setEscapedAttribute(element, "range", String.valueOf(range));
        Helper.setEscapedAttribute(element, "speed", String.valueOf(speed));
        Helper.setEscapedAttribute(element, "battery", String.valueOf(battery));
        Helper.setEscapedAttribute(element, "charging", String.valueOf(charging));
        return element;
    }

    @Override
    public String toString() {
        return "GPSEvent [timestamp=" + timestamp + ", latitude=" + latitude + ", longitude=" + longitude
                + ", range=" + range + ", speed=" + speed + ", battery=" + battery + ", charging=" + charging + "]";
    }
}
