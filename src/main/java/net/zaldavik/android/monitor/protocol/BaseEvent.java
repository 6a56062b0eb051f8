package net.zaldavik.android.monitor.protocol;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An event the device reports to the server. EventRequest puts each event's element under the
 * request's root element; Helper.uploadEvent queues the result for UploadDataWorker.
 */
public abstract class BaseEvent {

    /**
     * When the event happened, in epoch ms.
     */
    public long timestamp;

    /**
     * The event as one element of document, its values set as attributes.
     */
    public abstract Element buildElement(Document document);
}
