package net.zaldavik.android.msg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;

import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.R;
import net.zaldavik.android.ZaldaVikNotification;
import net.zaldavik.android.com.monitor.chat.media.UploadMediaFile;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.CheckinRequest;

/**
 * The message store over the SMSHISTORY table, and the hand-off of stored messages to the screen
 * that is showing (handler) and to notifications.
 */
public class SmsBroadcastReceiver {

    /**
     * Set by the screen in front while it is resumed, and cleared by it again. Messages sent to
     * it: 1 a message or alert was stored (obj: the SMSData), 5 a stored message changed its type
     * (obj: the SMSData with messageId and the new type). Screens also use it for their own codes.
     */
    public static Handler handler = null;

    /**
     * Inserts the message and returns its row id, or -1 when the insert fails. An empty configKey
     * stores the message under the active family.
     */
    public static long addMessageInDatabase(SMSData data) {
        ContentValues values = new ContentValues();
        values.put("_number", data.contact);
        values.put("time", data.time);
        values.put("_text", data.text);
        values.put("_type", data.type);
        values.put("_file", data.sender);
        values.put("_mmsct", data.subject);
        values.put("_msgtype", data.attachment);
        values.put("_delivertime", data.threadId);
        values.put("_network", data.status);
        values.put("_mediasize", data.timestampExtra);
        values.put("_placeid", data.replyId);
        values.put("_familyid", TextUtils.isEmpty(data.configKey) ? Config.getFamilyId() : data.configKey);
        DatabaseInterface.getInstance();
        long id = DatabaseInterface.insertSms(values);
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "addMessageInDatabase : id " + id + ", number " + data.contact + ", type " + data.type
                    + ", msgtype " + data.attachment);
        }
        return id;
    }

    /**
     * True when a message with the same time, sender, kind and family is stored already, as when
     * the server delivers a message a second time.
     */
    public static boolean isMessageDuplicate(Context context, SMSData data) {
        String familyId = TextUtils.isEmpty(data.configKey) ? Config.getFamilyId() : data.configKey;
        String[] columns = {"_id"};
        String selection = "time = ? AND _number = ? AND _msgtype = ? AND _familyid = ?";
        String[] selectionArgs = {String.valueOf(data.time), data.contact, data.attachment, familyId};
        boolean duplicate = false;
        Cursor cursor = null;
        try {
            DatabaseInterface.getInstance();
            cursor = DatabaseInterface.query("SMSHISTORY", columns, selection, selectionArgs, null);
            duplicate = cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            DatabaseInterface.closeCursor(cursor);
        }
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "isMessageDuplicate : " + duplicate + ", time " + data.time);
        }
        return duplicate;
    }

    /**
     * Takes a message received from another member (type 2). Location and check-in requests are
     * only notified, with a "Check in" action. Everything else is stored: a check-in with its
     * readable text, media as not downloaded (134, then downloaded at once when media download is
     * on). The screen in front gets what 1, and a notification is posted. Returns false, so that
     * no delivery report is sent, for a duplicate or a failed insert.
     */
    public static boolean handleIncomingMessage(SMSData data, Context context) {
        if (isMessageDuplicate(context, data)) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "handleIncomingMessage : duplicate message ignored, time " + data.time);
            }
            return false;
        }
        String familyId = TextUtils.isEmpty(data.configKey) ? Config.getFamilyId() : data.configKey;
        String kind = data.attachment;

        if (kind.equalsIgnoreCase("locationrequest") || kind.equalsIgnoreCase("checkinrequest")) {
            showCheckinRequestNotification(context, data, familyId);
            return true;
        }

        CheckinRequest checkin = null;
        if (kind.equalsIgnoreCase("checkin")) {
            // The check-in comes as CheckinRequest JSON and is stored in the readable form the
            // sender stores and the alert lists parse.
            checkin = CheckinRequest.fromJson(data.text);
            data.text = "CheckIn message : \nLatitude : " + checkin.latitude + "\nLongitude : " + checkin.longitude
                    + "\nAccuracy : " + checkin.accuracy + "\nhttp://maps.google.com/?q=" + checkin.latitude + ","
                    + checkin.longitude + "\nAddress : " + checkin.address;
        }
        if (data.subType != 0) {
            data.type = 134;
        }

        data.messageId = addMessageInDatabase(data);
        if (data.messageId <= 0) {
            return false;
        }
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, 1, data));
        }

        if (checkin != null) {
            try {
                ZaldaVikNotification.showLocationNotification(Double.valueOf(checkin.latitude), Double.valueOf(checkin.longitude),
                        Float.valueOf(checkin.accuracy), data.contact, data.time, "checkin", familyId, checkin.address);
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        } else if (ChildSettingPreference.getBooleanPref(context, "key_message_notification", true)) {
            showMessageNotification(context, data, familyId);
        }

        if (data.subType != 0 && ChildSettingPreference.getBooleanPref(context, "key_media_download_enable", true)) {
            final UploadMediaFile download = new UploadMediaFile(null, null, data, true);
            // AsyncTask has to be started from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    download.execute();
                }
            });
        }
        return true;
    }

    /**
     * A status report for a sent message: the stored message with the same time (msgid) in the
     * family gets data.type, and the delivery time from data.threadId when that is set. The screen
     * in front gets what 5 with data, its messageId set to the stored one.
     */
    public static void updateDeliveredMessage(SMSData data) {
        String familyId = TextUtils.isEmpty(data.configKey) ? Config.getFamilyId() : data.configKey;
        String[] columns = {"_id"};
        String selection = "time = ? AND _familyid = ?";
        String[] selectionArgs = {String.valueOf(data.time), familyId};
        long id = -1;
        Cursor cursor = null;
        try {
            DatabaseInterface.getInstance();
            cursor = DatabaseInterface.query("SMSHISTORY", columns, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            DatabaseInterface.closeCursor(cursor);
        }
        if (id < 0) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "updateDeliveredMessage : no message with time " + data.time);
            }
            return;
        }

        ContentValues values = new ContentValues();
        values.put("_type", data.type);
        if (data.threadId > 0) {
            values.put("_delivertime", data.threadId);
        }
        int rows = 0;
        try {
            rows = DatabaseInterface.dbHelper.getWritableDatabase().update("SMSHISTORY", values, "_id = ?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "updateDeliveredMessage : id " + id + ", type " + data.type + ", rows " + rows);
        }
        data.messageId = id;
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, 5, data));
        }
    }

    /**
     * Removes a posted notification. markedRead is true when the family's messages of that kind
     * were just marked read, false when the family is being removed.
     */
    public static void cancelNotification(String familyId, Context context, boolean markedRead, Integer notificationId) {
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "cancelNotification : family " + familyId + ", id " + notificationId + ", read " + markedRead);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    /**
     * Removes the chat notification of the active family, once its conversation shows the new
     * messages.
     */
    public static void clearNotification(Context context) {
        HashMap<String, Integer> chatNotificationIds = ZaldaVikNotification.notificationCache;
        String familyId = Config.getFamilyId();
        if (chatNotificationIds.containsKey(familyId)) {
            cancelNotification(familyId, context, true, chatNotificationIds.get(familyId));
        }
    }

    /**
     * Chat message notification; one per family, the newest replacing the older one. A panic
     * message opens the family's alerts, any other message its conversation. The screens are
     * named by class name.
     */
    private static void showMessageNotification(Context context, SMSData data, String familyId) {
        boolean panic = data.attachment.equalsIgnoreCase("Panic");
        if (!ZaldaVikNotification.notificationCache.containsKey(familyId)) {
            Helper.assignNotificationIds(familyId);
        }
        HashMap<String, Integer> notificationIds = panic ? ZaldaVikNotification.speedCounts : ZaldaVikNotification.notificationCache;
        int notificationId = notificationIds.get(familyId).intValue();

        String memberName = GetFamilyMembers.getMemberName(data.contact, familyId);
        String contentTitle = memberName + " - " + Helper.getFamilyNameById(familyId);
        String contentText = data.subType != 0 ? "[" + MMSHelper.getMediaTypeName(data.subType) + "]" : data.text;
        String tickerText = (panic ? "Panic message from " : "Message from ") + memberName;
        Bitmap memberPhoto = GetFamilyMembers.getMemberPhoto(data.contact, familyId);

        Intent intent;
        if (panic) {
            intent = new Intent();
            intent.setClassName(context, "net.zaldavik.android.FamilyViewActivityNew");
            intent.putExtra("FRAGMENT", "alert_fragment");
            intent.putExtra("FAMILY_ID", familyId);
        } else {
            intent = new Intent();
            intent.setClassName(context, "net.zaldavik.android.msg.ui.MessengerConversationActivityNew");
            intent.putExtra("sms_number", data.attachment.equalsIgnoreCase("all") ? familyId : data.contact);
            intent.putExtra("familyid", familyId);
        }
        intent.setPackage("net.zaldavik.android");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(FamilyContant.appContext, ZaldaVikNotification.getChannelId());
        builder.setContentIntent(pendingIntent);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setPriority(panic ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        ZaldaVikNotification.configureNotification(ZaldaVikNotification.getChannelId(), builder,
                panic ? R.drawable.ic_panic : R.drawable.ic_notification, memberPhoto, tickerText, contentTitle, contentText);
        Notification notification = builder.build();
        ZaldaVikNotification.notificationManager.notify(notificationId, notification);
    }

    /**
     * A member asks for this device's location. The notification's "Check in" action goes to
     * NotificationActionReceiver, which sends a check-in to the family and then removes this
     * notification (the family's messageCounts id). The screens are named by class name.
     */
    private static void showCheckinRequestNotification(Context context, SMSData data, String familyId) {
        if (!ZaldaVikNotification.messageCounts.containsKey(familyId)) {
            Helper.assignNotificationIds(familyId);
        }
        HashMap<String, Integer> notificationIds = ZaldaVikNotification.messageCounts;
        int notificationId = notificationIds.get(familyId).intValue();

        String memberName = GetFamilyMembers.getMemberName(data.contact, familyId);
        String contentTitle = memberName + " - " + Helper.getFamilyNameById(familyId);
        String contentText = memberName + " asks where you are. Check in to share your location.";
        Bitmap memberPhoto = GetFamilyMembers.getMemberPhoto(data.contact, familyId);

        // The action sends the check-in at once; a tap on the notification opens the check-in
        // screen instead.
        Intent checkinIntent = new Intent(ZaldaVikNotification.checkinAction);
        checkinIntent.setClassName(context, "net.zaldavik.android.msg.util.NotificationActionReceiver");
        checkinIntent.putExtra("FAMILY_ID", familyId);
        PendingIntent checkinPendingIntent = PendingIntent.getBroadcast(context, notificationId, checkinIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent screenIntent = new Intent();
        screenIntent.setClassName(context, "net.zaldavik.android.CheckInActivity");
        screenIntent.putExtra("FAMILY_ID", familyId);
        PendingIntent screenPendingIntent = PendingIntent.getActivity(context, notificationId, screenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(FamilyContant.appContext, ZaldaVikNotification.getChannelId());
        builder.setContentIntent(screenPendingIntent);
        builder.addAction(R.drawable.ic_checkin_48dp, "Check in", checkinPendingIntent);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setCategory(NotificationCompat.CATEGORY_EVENT);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        ZaldaVikNotification.configureNotification(ZaldaVikNotification.getChannelId(), builder,
                R.drawable.ic_checkin_48dp, memberPhoto, contentText, contentTitle, contentText);
        ZaldaVikNotification.notificationManager.notify(notificationId, builder.build());
    }
}
