package net.zaldavik.android.monitor.protocol;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import net.zaldavik.android.monitor.util.Helper;

/**
 * A text entry for the server's system event log. Type 6 carries the purchase details JSON.
 * Serialised as <systemlog timestamp=".." type=".." text=".."/>, the text escaped.
 */
public class SystemEventLogEvent extends BaseEvent {

    public int type;
    public String text;

    /**
     * Queues the entry through Helper.uploadEvent, which drops it while not authenticated.
     */
    public static void uploadSystemEventLog(String text, int type, long timestamp) {
        SystemEventLogEvent event = new SystemEventLogEvent();
        event.text = text;
        event.type = type;
        event.timestamp = timestamp;
        Helper.uploadEvent(event);
    }

    @Override
    public Element buildElement(Document document) {
        Element element = document.createElement("systemlog");
        Helper.setEscapedAttribute(element, "timestamp", String.valueOf(timestamp));
        Helper.setEscapedAttribute(element, "type", String.valueOf(type));
        Helper.setEscapedAttribute(element, "text", text);
        return element;
    }
}
