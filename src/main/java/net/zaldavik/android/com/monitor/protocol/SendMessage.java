package net.zaldavik.android.com.monitor.protocol;

import android.text.TextUtils;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SMSData;

import org.json.JSONObject;

/**
 * Envelope of every chat message, request, alert and status report posted to /family/msg and
 * pushed back through FCM ("msg" of the "msg_cmd" data message). Its JSON is
 * {"type":1,"to":"<family id or member uuid>","msg":{"msgid":..,"body":..,"contenttype":..,
 * "msgtype":..,"familyid":..,"sendername":..,"senderuuid":..,"status":..,"timestamp":..,
 * "timestampextra":..,"placeid":..}}.
 */
public class SendMessage {

    /**
     * 1 new message, 2 status report, 4 alert.
     */
    public int type = 0;

    public Msg msg = new Msg();

    private SendMessage() {
    }

    /**
     * A new message (type 1, status 0) for a stored SMSData. The family falls back to the active
     * family when the data names none. The sender uuid is left for the caller to set.
     */
    public SendMessage(SMSData data) {
        type = 1;
        msg.msgId = data.time;
        msg.body = data.text == null ? "" : data.text;
        msg.contentType = data.subject == null ? "" : data.subject;
        msg.msgType = data.attachment == null ? "" : data.attachment;
        msg.familyId = TextUtils.isEmpty(data.configKey) ? Config.getFamilyId() : data.configKey;
        msg.number = data.contact == null ? "" : data.contact;
        msg.timestampExtra = data.timestampExtra;
        msg.placeId = data.replyId;
        msg.status = 0L;
        msg.timestamp = System.currentTimeMillis();
    }

    public final String toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject msgJson = new JSONObject();
            msgJson.put("msgid", msg.msgId);
            msgJson.put("body", msg.body);
            msgJson.put("contenttype", msg.contentType);
            msgJson.put("msgtype", msg.msgType);
            msgJson.put("familyid", msg.familyId);
            msgJson.put("sendername", msg.senderName);
            msgJson.put("senderuuid", msg.senderUuid);
            msgJson.put("status", msg.status);
            msgJson.put("timestamp", msg.timestamp);
            msgJson.put("timestampextra", msg.timestampExtra);
            msgJson.put("placeid", msg.placeId);

            json.put("type", type);
            json.put("to", msg.number);
            json.put("msg", msgJson);
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        return json.toString();
    }

    /**
     * Missing keys keep their defaults (0 or ""), and numbers may also come as numeric strings.
     * Unparsable data gives an envelope of type 0 with an empty Msg, never null.
     */
    public static SendMessage fromJson(String data) {
        SendMessage message = new SendMessage();
        try {
            JSONObject json = new JSONObject(data);
            message.type = json.optInt("type", 0);
            message.msg.number = json.optString("to", "");
            JSONObject msgJson = json.optJSONObject("msg");
            if (msgJson != null) {
                Msg msg = message.msg;
                msg.msgId = msgJson.optLong("msgid", 0L);
                msg.body = msgJson.optString("body", "");
                msg.contentType = msgJson.optString("contenttype", "");
                msg.msgType = msgJson.optString("msgtype", "");
                msg.familyId = msgJson.optString("familyid", "");
                msg.senderName = msgJson.optString("sendername", "");
                msg.senderUuid = msgJson.optString("senderuuid", "");
                msg.status = msgJson.optLong("status", 0L);
                msg.timestamp = msgJson.optLong("timestamp", 0L);
                msg.timestampExtra = msgJson.optLong("timestampextra", 0L);
                msg.placeId = msgJson.optInt("placeid", 0);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        return message;
    }
}
