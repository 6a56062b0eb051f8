package net.zaldavik.android.msg;

import android.view.View;

import net.zaldavik.android.messages.IMessage;

/**
 * One message of the SMSHISTORY table (chat text or media, check-in, panic, alert, request). The
 * column each field is stored in is named on the field.
 */
public class SMSData implements IMessage {

    /**
     * "_id", the row id; 0 until stored.
     */
    public long messageId = 0L;

    /**
     * "time": the message time in ms. For a received message it is the sender's time (msgid).
     */
    public long time = 0L;

    /**
     * "_text": the message text.
     */
    public String text = "";

    /**
     * "_type". Text: 0 received read, 2 received unread, 3 sending, 1 sent, 5 delivered, 4 failed;
     * 6 incoming, 7 outgoing and 8 missed call; 9 alert unread, 10 alert read. Media: 134
     * received unread and 133 received read, both not downloaded; 132 downloaded unread and 131
     * downloaded; 129 sending, 128 sent, 135 delivered, 130 failed.
     */
    public int type = 0;

    /**
     * "_number": the other side of the conversation, a member uuid or, for the whole family, the
     * family id. For a received message it is the sender's uuid.
     */
    public String contact = "";

    /**
     * "_file": where the media is. A Uri string on this device; for received media that is not
     * downloaded yet, its name on the server.
     */
    public String sender = "";

    /**
     * "_mmsct": MIME type of the media, empty for text.
     */
    public String subject = "";

    /**
     * Media type derived from subject by MMSHelper.getMediaTypeFromMime: 0 none, 1 image, 2
     * audio, 3 video, 4 link, 5 other file.
     */
    public int subType = 0;

    /**
     * "_msgtype": "all", "", "checkin", "Panic", "feedback", "locationrequest", "checkinrequest",
     * "in", "out" or "speed".
     */
    public String attachment = "";

    /**
     * "_delivertime": when the recipient got the message, in ms.
     */
    public long threadId = 0L;

    /**
     * "_network": how the message travels; 3 is through the server.
     */
    public int status = 0;

    /**
     * "_mediasize": media size in bytes.
     */
    public long timestampExtra = 0L;

    /**
     * "_placeid": the place of a geofence alert, 0 for none.
     */
    public int replyId = 0;

    /**
     * "_familyid": the family of the message; empty means the active family.
     */
    public String configKey = "";

    /**
     * The text as shown in the conversation, filled from text when first needed.
     */
    public String serializedMessage = null;

    /**
     * The relative time label shown under the message, built once.
     */
    public String address = null;

    /**
     * The list row currently showing this message.
     */
    public View view = null;

    public SMSData(long time, String text, int type) {
        this.time = time;
        this.text = text;
        this.type = type;
    }

    public final void bindView(View view) {
        this.view = view;
    }

    /**
     * Row layout of the conversation list: 0 received text, 1 sent text, 2 received media, 3 sent
     * media, 4 received audio, 5 sent audio.
     */
    public final int getLayoutType() {
        boolean received = type == 0 || type == 2 || type == 6 || type == 8 || (type >= 131 && type <= 134);
        if (type < 128 || type > 135) {
            return received ? 0 : 1;
        }
        if (subType == 2) {
            return received ? 4 : 5;
        }
        return received ? 2 : 3;
    }

    @Override
    public long getId() {
        return messageId;
    }

    @Override
    public String getText() {
        return text;
    }
}
