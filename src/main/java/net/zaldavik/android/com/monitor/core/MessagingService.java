/*
 * Processes messages pushed by the family messaging server and keeps a queue of outgoing messages
 * that could not be sent. The queue is stored as {"msgs":[...]} under "persit_msg" in the
 * SMARTCALL preferences. addPersistMsg puts a message at the front, and getPersistMsg removes and
 * returns the front entry. processRawIncomingMsg parses an incoming message and drops it unless
 * the sender belongs to a known family. Messages for extra families, from extra members or for
 * extra places only raise a plain notification. Otherwise the message type decides the work: 1
 * stores the message, sends a delivery report and flushes the queue; 2 updates a sent message's
 * status; 4 stores a geofence or speed alert and may notify.
 */
package net.zaldavik.android.com.monitor.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.FamilyViewActivityNew;
import net.zaldavik.android.GeofenceAlertHistoryFragment;
import net.zaldavik.android.R;
import net.zaldavik.android.SpeedAlertHistoryFragment;
import net.zaldavik.android.ZaldaVikNotification;
import net.zaldavik.android.com.monitor.protocol.SendMessage;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.Config;
import net.zaldavik.android.msg.MMSHelper;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.protocol.GetMemberResponse;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.Connectivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagingService {

    /**
     * Prepends: with the queue [A], adding B stores [B, A], so getPersistMsg returns the newest
     * entry first.
     */
    public static synchronized void addPersistMsg(Context context, String msg) {

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "addPersistMsg: " + msg);
        }

        SharedPreferences mSharedPreferences = context.getSharedPreferences("SMARTCALL", 0);
        mSharedPreferences.getString("persit_msg", "");
        String pendingMsgs = mSharedPreferences.getString("persit_msg", "");


        JSONObject pObj = new JSONObject();
        JSONArray msgArray = new JSONArray();
        try {

            JSONObject newMsg = new JSONObject(msg);
            msgArray.put(newMsg);
            // If the stored queue cannot be parsed, its entries are skipped and only the new
            // message is written.
            if (!TextUtils.isEmpty(pendingMsgs)) {
                try {
                    JSONObject pendObj = new JSONObject(pendingMsgs);
                    JSONArray pendArray = pendObj.getJSONArray("msgs");
                    for (int i = 0; pendArray != null && i < pendArray.length(); i++) {
                        msgArray.put(pendArray.get(i));
                    }
                } catch (Exception e) {
                }
            }

            pObj.put("msgs", msgArray);
        } catch (Exception e) {
        }

        Config.putSmartCallPreference(context, "persit_msg", pObj.toString());
    }

    /**
     * Returns "" when the queue is empty or unreadable; otherwise removes the first entry and
     * rewrites the rest.
     */
    public static synchronized String getPersistMsg(Context context) {

        SharedPreferences mSharedPreferences = context.getSharedPreferences("SMARTCALL", 0);
        mSharedPreferences.getString("persit_msg", "");
        String pendingMsgs = mSharedPreferences.getString("persit_msg", "");

        if (TextUtils.isEmpty(pendingMsgs)) {
            return "";
        }

        String msg = "";
        try {

            JSONArray msgArray = new JSONArray();
            JSONObject pObj = new JSONObject();

            JSONObject obj = new JSONObject(pendingMsgs);

            JSONArray pendArray = obj.getJSONArray("msgs");

            if (pendArray != null && pendArray.length() > 0) {
                JSONObject msgObj = pendArray.getJSONObject(0);
                msg = new String(msgObj.toString());

                // Keep the remaining messages for later
                for (int i = 1; i < pendArray.length(); i++) {
                    msgObj = pendArray.getJSONObject(i);
                    msgArray.put(msgObj);
                }
            }

            if (msgArray.length() > 0) {
                pObj.put("msgs", msgArray);
                Config.putSmartCallPreference(context, "persit_msg", pObj.toString());
            } else {
                // When the popped entry was the last one, "" is stored, so the next call returns
                // early.
                Config.putSmartCallPreference(context, "persit_msg", "");
            }

        } catch (Exception e) {
            msg = "";
        }

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "getPersistMsg: " + msg);
        }

        return msg;
    }

    public static void processRawIncomingMsg(Context context, String msg) {

        SendMessage message = SendMessage.fromJson(msg);
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "processRawIncomingMsg :: msg type : " + message.type + " , msg status : " + message.msg.status);
        }

        boolean isMemberExist = false;

        String mSenderUUID = message.msg.senderUuid;
        // With no cached member list, isMemberExist stays false and the message is dropped below.
        GetMemberResponse mGetMemberResponse = GetFamilyMembers.getMemberResponse();

        if (mGetMemberResponse != null) {
            String familyTag = FamilyContant.tag;

            ArrayList<String> familyIdList = DatabaseInterface.getFamilyList(1);
            for (int k = 0; k < familyIdList.size(); k++) {
                ArrayList<Member> list = mGetMemberResponse.getFamilyMemberList(familyIdList.get(k));
                for (int i = 0; i < list.size(); i++) {
                    // The break only leaves the member loop; the check after it stops the family
                    // loop.
                    if (list.get(i).uuid.equalsIgnoreCase(mSenderUUID)) {
                        isMemberExist = true;
                        break;
                    }
                }

                // The sender is a member of this family or the family itself
                if (isMemberExist || familyIdList.get(k).equalsIgnoreCase(mSenderUUID)) {
                    isMemberExist = true;
                    break;
                }
            }
        }

        if (!isMemberExist) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "Sender is not family member. So, return : " + message.msg.senderUuid);
            }
            return;
        }

        if (!TextUtils.isEmpty(message.msg.familyId)
                && net.zaldavik.android.monitor.util.Config.getString2("extrafamilyid").contains("," + message.msg.familyId + ",")) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "message contain extra family id : " + message.msg.familyId);
            }
            ZaldaVikNotification.showMessageNotification(message);
            return;
        }

        if (!TextUtils.isEmpty(message.msg.familyId)) {
            String familyId = message.msg.familyId;
            String cExtraMembers;
            // The lookup runs under the DatabaseInterface class lock, and sqlEscapeString quotes
            // the family id inside the selection.
            synchronized (DatabaseInterface.class) {
                DatabaseInterface database = DatabaseInterface.getInstance();
                cExtraMembers = "";
                String selection = "_familyid=" + DatabaseUtils.sqlEscapeString(familyId);
                String[] columns = {"_extramembersuuids"};
                Cursor cursor = null;
                try {
                    cursor = DatabaseInterface.query("FAMILY", columns, selection, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        cExtraMembers = cursor.getString(cursor.getColumnIndex("_extramembersuuids"));
                    }
                } catch (Exception e) {
                    LogWriter.logException(e);
                } finally {
                    DatabaseInterface.closeCursor(cursor);
                }
            }
            // The same comma-wrapped match as the extra-family check; with no FAMILY row the list
            // stays "" and nothing matches.
            if (cExtraMembers.contains("," + message.msg.senderUuid + ",")) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.INFO, "message contain extra member id : " + message.msg.senderUuid);
                }
                ZaldaVikNotification.showMessageNotification(message);
                return;
            }
        }


        boolean showNotification = false;
        // Field mapping used by every later step: subject holds the content type, attachment the
        // message type, configKey the family id, and contact the sender id.
        SMSData data = new SMSData(message.msg.msgId, message.msg.body, 2);
        data.subject = message.msg.contentType;
        data.attachment = message.msg.msgType;
        data.configKey = message.msg.familyId;
        data.sender = message.msg.senderName;
        data.status = 3;
        data.contact = message.msg.senderUuid;
        data.subType = MMSHelper.getMediaTypeFromMime(data.subject);

        data.timestampExtra = message.msg.timestampExtra;


        if (message.type == 1) {
            // Only a message that handleIncomingMessage accepts is acknowledged; the same object
            // is turned into a type 2 report with status 1 and the current time.
            if (SmsBroadcastReceiver.handleIncomingMessage(data, context)) {

                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "sendDeliveryReport");
                }
                message.msg.status = 1L;
                message.msg.timestamp = System.currentTimeMillis();
                message.type = 2;

                // If the device is offline or the report fails, the report is queued. A successful
                // report also triggers a flush of the queued messages.
                if (Connectivity.isConnected(context) && new HTTPTransport(context).sendMessage(message)) {
                    // The CPU and Wi-Fi locks cover the whole flush and are released in finally.
                    Helper.lockCpu();
                    Helper.lockWifi();
                    try {

                        SendMessage pendingMessage = null;
                        ArrayList<String> retryMessage = new ArrayList<String>();


                        // Each loop pops one entry until the queue is empty. Failed entries are
                        // collected rather than re-queued at once, which keeps the loop from
                        // popping them again forever.
                        while (true) {

                            String msg1 = getPersistMsg(context);
                            if (TextUtils.isEmpty(msg1)) {
                                break;
                            }

                            pendingMessage = SendMessage.fromJson(msg1);

                            boolean hasSent = new HTTPTransport(context).sendMessage(pendingMessage);
                            if (!hasSent) {
                                retryMessage.add(msg1);
                            }
                        }

                        // Re-adding prepends, so retries come back in reverse: a failed list [X,
                        // Y] becomes the queue [Y, X].
                        for (String pendMsg : retryMessage) {
                            MessagingService.addPersistMsg(context, pendMsg);
                        }

                    } catch (Exception e) {
                    } finally {
                        Helper.unlockCpu();
                        Helper.unlockWifi();
                    }
                } else {
                    MessagingService.addPersistMsg(context, message.toJson());
                }
            }
        } else if (message.type == 2) {

            // Status updates map to a type code chosen by whether a content type is present: -1
            // gives 4 or 130, 0 gives 1 or 128, 1 gives 5 or 135. Any other status changes
            // nothing.
            if (message.msg.status == -1L) {
                if (TextUtils.isEmpty(message.msg.contentType)) {
                    data.type = 4;
                } else {
                    data.type = 130;
                }
                showNotification = true;
            } else if (message.msg.status == 0L) {
                if (TextUtils.isEmpty(message.msg.contentType)) {
                    data.type = 1;
                } else {
                    data.type = 128;
                }
                showNotification = true;
            } else if (message.msg.status == 1L) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.INFO, "processRawIncomingMsg :: msg content type : " + message.msg.contentType);
                }
                if (TextUtils.isEmpty(message.msg.contentType)) {
                    data.type = 5;
                } else {
                    data.type = 135;
                }
                // On status 1 the sender's timestamp goes into threadId, and a status 2 reply is
                // sent only if the device is online; a failed reply is not queued.
                data.threadId = message.msg.timestamp;
                message.msg.status = 2L;

                if (Connectivity.isConnected(context)) {
                    new HTTPTransport(context).sendMessage(message);
                }

                showNotification = true;
            }


            if (showNotification) {
                SmsBroadcastReceiver.updateDeliveredMessage(data);
            }
        } else if (message.type == 4) {

            boolean isValidAlert = false;

            //Check alert is added to exclude list or not
            boolean isExcludeAlert = String.valueOf(message.msg.placeId).equals("0") || message.msg.msgType.equalsIgnoreCase("speed");
            if (!isExcludeAlert && Helper.getExtraPlacesIds().contains("," + String.valueOf(message.msg.placeId) + ",")) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.INFO, "message contain extra place id : " + message.msg.placeId);
                }
                ZaldaVikNotification.showMessageNotification(message);
                return;
            }

            // Alerts keep the place id in replyId and always get type 9.
            data.replyId = message.msg.placeId;
            data.type = 9;

            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "incomingAlert : "
                        + data.contact
                        + ", ue : " + null
                        + ", context : " + context
                        + ", msg.mMsgVia : " + data.status
                        + ", msg.mMediaType : " + data.subType
                        + ", mType : " + data.type
                        + ", mPlaceID : " + data.replyId
                        + ", mMsgType : " + data.attachment
                        + " , mMMSCT : " + data.subject
                        + ", mFamilyId : " + data.configKey);
            }
            if (data.status == 3) {
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "addMessageInDatabase");
                }
                // Duplicates return before anything is stored or notified.
                boolean isDuplicate = SmsBroadcastReceiver.isMessageDuplicate(context, data);
                if (isDuplicate) {
                    Log.e("SmsBroadcastReceiver", "Ignore message");
                    return;
                }

                data.messageId = SmsBroadcastReceiver.addMessageInDatabase(data);
                if (SmsBroadcastReceiver.handler != null) {
                    // The handler always receives what=1 with the stored alert, whether or not a
                    // notification follows.
                    SmsBroadcastReceiver.handler.sendMessage(Message.obtain(SmsBroadcastReceiver.handler, 1, data));
                }

                // When an alert history screen is active for this alert's family, the handler gets
                // a second message and no notification is raised.
                if (SmsBroadcastReceiver.handler != null && (GeofenceAlertHistoryFragment.isActive || SpeedAlertHistoryFragment.isVisible) && data.configKey.equals(net.zaldavik.android.monitor.util.Config.getFamilyId())) {
                    SmsBroadcastReceiver.handler.sendMessage(Message.obtain(SmsBroadcastReceiver.handler, 1, data));
                } else {
                    isValidAlert = true;
                }

                // Only alerts from the last six hours are notified
                boolean showTiFamilynotification = isValidAlert && System.currentTimeMillis() - data.time < 6 * 60 * 60 * 1000;

                if (showTiFamilynotification) {
                    NotificationManager notificationManager = null;
                    Bitmap memberBitmap = null;
                    String familyName = null, title = null, ticker = null;
                    Intent notificationIntent = null;
                    PendingIntent pi = null;
                    int notificationCount = 0, notificationId = 0;
                    String familyTag = FamilyContant.tag;

                    // The message type picks the branch: "speed" builds a speed alert, anything
                    // else a geofence alert.
                    if (data.attachment.equalsIgnoreCase("speed")) {
                        notificationManager = ZaldaVikNotification.notificationManager;

                        // Returning here skips the notification, but the alert stays in the
                        // database.
                        if (!ZaldaVikNotification.shouldNotify(data.attachment)) {
                            return;
                        }

                        String familyId = data.configKey;
                        HashMap<String, Integer> notificationList = ZaldaVikNotification.geofenceCounts;

                        // Notification ids are assigned per family on first use and then read from
                        // geofenceCounts, so later alerts for that family replace the same
                        // notification.
                        if (!notificationList.containsKey(familyId)) {
                            Helper.assignNotificationIds(familyId);
                        }

                        notificationId = notificationList.get(familyId).intValue();
                        familyName = Helper.getFamilyNameById(familyId);
                        notificationCount = DatabaseInterface.getSpeedCount(familyId);
                        memberBitmap = GetFamilyMembers.getMemberPhoto(data.contact, familyId);
                        title = FamilyContant.appContext.getString(2131952436);
                        // The "xx" placeholder in the string is replaced with the count; a count
                        // of 3 gives the text with "3" in its place.
                        ticker = FamilyContant.appContext.getString(R.string.speed_alert_notification_msg).replace("xx", notificationCount + "");


                        notificationIntent = new Intent(FamilyContant.appContext, FamilyViewActivityNew.class);
                        notificationIntent.setPackage("net.zaldavik.android");
                        int zero = FamilyViewActivityNew.zero;
                        notificationIntent.putExtra("FRAGMENT", "alert_fragment");
                        notificationIntent.putExtra("FAMILY_ID", familyId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            TaskStackBuilder tsb = TaskStackBuilder.create(FamilyContant.appContext);
                            tsb.addNextIntentWithParentStack(notificationIntent);
                            // Using the notification id as the request code keeps one pending
                            // intent per family, and FLAG_UPDATE_CURRENT refreshes its extras.
                            pi = tsb.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            TaskStackBuilder tsb = TaskStackBuilder.create(FamilyContant.appContext);
                            tsb.addNextIntentWithParentStack(notificationIntent);
                            pi = tsb.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(FamilyContant.appContext, ZaldaVikNotification.getChannelId());

                        builder.setContentIntent(pi);
                        // 1 is NotificationCompat.VISIBILITY_PUBLIC, so the content is shown on
                        // the lock screen.
                        builder.setVisibility(1);
                        builder.setCategory("event");
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

                        String speedMsg = data.text;
                        // The first comma-separated field of the text is the speed in km/h. It
                        // must be numeric, or Double.valueOf throws out of this method.
                        String[] arr = speedMsg.split(",");
                        speedMsg = arr[0];
                        String member = GetFamilyMembers.getMemberName(data.contact, familyId) + " - " + familyName;
                        String speedUnit = null;
                        if (ChildSettingPreference.getIntPref(FamilyContant.appContext, 0, "key_speed_unit") == 1) {
                            // When key_speed_unit is 1, the speed is divided by 1.6, e.g. "80"
                            // becomes 50.0 mile/hour.
                            double speedUnitMiles = Double.valueOf(speedMsg) / 1.6;
                            speedMsg = String.valueOf(speedUnitMiles);
                            speedUnit = FamilyContant.appContext.getString(R.string.smslimit_reached) + " " + speedMsg + " mile/hour";
                        } else {
                            speedUnit = FamilyContant.appContext.getString(R.string.smslimit_reached) + " " + speedMsg + " km/hour";
                        }

                        NotificationCompat.BigTextStyle largeBigtxt = new NotificationCompat.BigTextStyle();
                        largeBigtxt.setBigContentTitle(member);
                        largeBigtxt.bigText(speedUnit);
                        largeBigtxt.setSummaryText(ticker);
                        builder.setStyle(largeBigtxt);

                        ZaldaVikNotification.configureNotification(ZaldaVikNotification.getChannelId(), builder, R.drawable.speed_alert_small_icon, memberBitmap, title, member, ticker);
                        ZaldaVikNotification.notificationManager.notify(notificationId, builder.build());
                    } else {
                        notificationManager = ZaldaVikNotification.notificationManager;
                        if (!ZaldaVikNotification.shouldNotify(data.attachment)) {
                            return;
                        }
                        String familyId = data.configKey;
                        HashMap<String, Integer> notificationList = ZaldaVikNotification.checkinCounts;

                        // Geofence alerts take their ids from checkinCounts, which is separate
                        // from the map used for speed alerts.
                        if (!notificationList.containsKey(familyId)) {
                            Helper.assignNotificationIds(familyId);
                        }

                        notificationId = (notificationList.get(familyId).intValue());
                        familyName = Helper.getFamilyNameById(familyId);
                        notificationCount = DatabaseInterface.getGeofenceUnreadCount(familyId);
                        memberBitmap = GetFamilyMembers.getMemberPhoto(data.contact, familyId);
                        title = FamilyContant.appContext.getString(R.string.family_geofence_title_notification);
                        ticker = FamilyContant.appContext.getString(R.string.geofence_alert_notification_msg).replace("xx", notificationCount + "");


                        notificationIntent = new Intent(FamilyContant.appContext, FamilyViewActivityNew.class);
                        notificationIntent.setPackage("net.zaldavik.android");
                        int zero = FamilyViewActivityNew.zero;
                        notificationIntent.putExtra("FRAGMENT", "alert_fragment");
                        notificationIntent.putExtra("FAMILY_ID", familyId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            TaskStackBuilder tsb = TaskStackBuilder.create(FamilyContant.appContext);
                            tsb.addNextIntentWithParentStack(notificationIntent);
                            pi = tsb.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            TaskStackBuilder tsb = TaskStackBuilder.create(FamilyContant.appContext);
                            tsb.addNextIntentWithParentStack(notificationIntent);
                            pi = tsb.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(FamilyContant.appContext, ZaldaVikNotification.getChannelId());

                        builder.setContentIntent(pi);
                        builder.setVisibility(1);
                        builder.setCategory("event");
                        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

                        String member = GetFamilyMembers.getMemberName(data.contact, familyId) + " - " + familyName;
                        String placeAction = "";
                        // Place id 0 leaves the action text empty. A message type of "in" reads as
                        // arriving at the place, and any other type as leaving it.
                        if (data.replyId != 0) {
                            Place place = GetPlaces.findPlace(String.valueOf(data.replyId), familyId);
                            if (data.attachment.equalsIgnoreCase("in")) {
                                placeAction = FamilyContant.appContext.getResources().getString(R.string.arrived_at) + " " + place.name;
                            } else {
                                placeAction = FamilyContant.appContext.getResources().getString(R.string.left_from) + " " + place.name;
                            }
                        }

                        NotificationCompat.BigTextStyle largeBigtxt = new NotificationCompat.BigTextStyle();
                        largeBigtxt.setBigContentTitle(member);
                        largeBigtxt.bigText(placeAction);
                        largeBigtxt.setSummaryText(ticker);
                        builder.setStyle(largeBigtxt);

                        ZaldaVikNotification.configureNotification(ZaldaVikNotification.getChannelId(), builder, R.drawable.geofence_small_icon, memberBitmap, title, member, ticker);
                        ZaldaVikNotification.notificationManager.notify(notificationId, builder.build());
                    }
                }

            } else {
                if (LogWriter.isLoggable(Log.ERROR)) {
                    LogWriter.log(Log.DEBUG, "Invalid Alert Type");
                }
            }
        }

    }
}
