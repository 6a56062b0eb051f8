package net.zaldavik.android.monitor.protocol;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

/**
 * The body UploadDataWorker posts to the event endpoint: the events in the order added, under one
 * root, for example
 * <?xml version="1.0" encoding="UTF-8"?><events ><gps  timestamp="1700000000000"  ... ></gps></events>.
 * The sender is identified by the authid the worker adds to the URL, not by the body.
 */
public class EventRequest {

    public final ArrayList<BaseEvent> events = new ArrayList<BaseEvent>();

    public final void addEvent(BaseEvent event) {
        events.add(event);
    }

    /**
     * Returns "" when no document can be built.
     */
    public final String buildRequestXml() {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement("events");
            document.appendChild(root);
            for (int i = 0; i < events.size(); i++) {
                root.appendChild(events.get(i).buildElement(document));
            }
            return Helper.nodeToString(document);
        } catch (Exception e) {
            LogWriter.logException(e);
            return "";
        }
    }
}
