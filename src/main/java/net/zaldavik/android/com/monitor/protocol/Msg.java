package net.zaldavik.android.com.monitor.protocol;

/**
 * The message carried in a SendMessage envelope. SendMessage.toJson/fromJson map the fields to
 * the JSON keys named on each field; number goes out as the envelope's "to".
 */
public class Msg {

    /**
     * "msgid": the sender's time of the message in ms. Sender and receiver both store the message
     * under this time, and status reports find the stored message by it.
     */
    public long msgId = 0L;

    /**
     * "body": the text. A check-in carries CheckinRequest JSON, a speed alert "<km/h>,...".
     */
    public String body = "";

    /**
     * "contenttype": MIME type of the media, empty for text.
     */
    public String contentType = "";

    /**
     * "msgtype": "all" (whole family), "" (one member), "checkin", "Panic", "feedback",
     * "locationrequest", "checkinrequest", and for alerts "in", "out" or "speed".
     */
    public String msgType = "";

    /**
     * "familyid": the family the message belongs to.
     */
    public String familyId = "";

    /**
     * "sendername": the media file's name on the server (see UploadMediaFile), empty for text.
     */
    public String senderName = "";

    /**
     * "senderuuid": uuid of the member who wrote the message. Status reports keep it, so they
     * still name the original sender.
     */
    public String senderUuid = "";

    /**
     * "status": -1 failed, 0 sent, 1 delivered, 2 delivery report received.
     */
    public long status = 0L;

    /**
     * "timestamp": when this envelope was sent, in ms.
     */
    public long timestamp = 0L;

    /**
     * "timestampextra": the media size in bytes, 0 for text.
     */
    public long timestampExtra = 0L;

    /**
     * "placeid": the place of a geofence alert, 0 for none.
     */
    public int placeId = 0;

    /**
     * The recipient, sent as the envelope's "to": a family id for the whole family or a member
     * uuid for one member.
     */
    public String number = "";

    /**
     * Database id of the message on this device; never sent.
     */
    public long id = 0L;

    /**
     * Local id of the message on this device; never sent.
     */
    public long localId = 0L;
}
