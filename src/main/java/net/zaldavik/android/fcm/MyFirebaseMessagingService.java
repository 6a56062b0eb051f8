package net.zaldavik.android.fcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.zaldavik.android.ZaldaVikNotification;
import net.zaldavik.android.com.monitor.core.MessagingService;
import net.zaldavik.android.core.AddFamilyMember;
import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.LooperThread;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.workers.RegistrarWorker;

/**
 * Receives FCM token refreshes and messages. Message handling is moved off this callback onto the
 * shared looper thread.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final LooperThread looperThread = new LooperThread();

    @Override
    public final void onNewToken(String fcmToken) {
        if(LogWriter.isLoggable(Log.DEBUG)){
            Shortcuts.log("FirebaseMsgingService fcm token : ", fcmToken, Log.DEBUG);
        }

        // save the new fcm token in config
        Config.setString("fcm_token", fcmToken);

        // The token is saved even when not signed in. Re-adding the member runs only once
        // authentication and member setup have both happened.
        if(Authorize.isAuthenticated() && Config.getBoolean2("ismemberadded")){


            // This can only be called after authentication and when member is added
            new AddFamilyMember().addMemberInBackground();
        }

    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {

        if(LogWriter.isLoggable(Log.DEBUG)){
            LogWriter.filteredLog(Log.DEBUG,"Received a FCM message from Google.\n" +
                    "getFrom :"+remoteMessage.getFrom()+
                    "\ngetData :"+remoteMessage.getData() +
                    "\ngetNotification :"+remoteMessage.getNotification()
            );

        }

        // Messages with no sender, or from any other sender, are dropped without handling.
        if (remoteMessage.getFrom() != null) {
            if(remoteMessage.getFrom().equals("YOUR_FCM_SENDER_ID")){
                // handle the message on the looper thread
                looperThread.handler.post(new HandleMessageRunnable(this, remoteMessage));

            }
        }
    }

    /**
     * Handles one received FCM message on the looper thread, choosing the action by the "cmd" data
     * value, matched case-insensitively. Unknown commands are ignored.
     */
    static class HandleMessageRunnable implements Runnable {

     public final MyFirebaseMessagingService service;

     public final RemoteMessage remoteMessage;


      public HandleMessageRunnable(MyFirebaseMessagingService service, RemoteMessage remoteMessage) {
        this.service = service;
        this.remoteMessage = remoteMessage;
      }

      @Override
      public final void run() {

       if(LogWriter.isLoggable(Log.DEBUG)){
         LogWriter.filteredLog(3,"Remote message : "+this.remoteMessage);
       }

       Context context = FamilyContant.appContext;

       RemoteMessage message = this.remoteMessage;

        // Messages with no data or no "cmd" key do nothing.
        if(message.getData() != null && message.getData().size() > 0 && message.getData().containsKey("cmd")){
          try {
            String cmd = message.getData().get("cmd");

            if(LogWriter.isLoggable(Log.INFO))
              LogWriter.filteredLog(4, "FCM message: cmd:[" + cmd + "]");

            if (!TextUtils.isEmpty(cmd)) {

              // Sync commands need no authentication, unlike the other commands.
              if ((cmd.equalsIgnoreCase("sync_register")) || cmd.equalsIgnoreCase("sync_scheduler")) {
                RegistrarWorker.schedulePeriodicWork();
              }
              else if (cmd.equalsIgnoreCase("msg_cmd")) {
                if (Authorize.isAuthenticated() && Config.getBoolean2("ismemberadded")) {

                  String msg = message.getData().get("msg");

                  if(LogWriter.isLoggable(Log.INFO))
                    LogWriter.filteredLog(4, "C2DM message: msg:[" + msg + "]");

                  MessagingService.processRawIncomingMsg(context,msg);
                } else {
                  if(LogWriter.isLoggable(Log.INFO))
                    LogWriter.filteredLog(4, "C2DM message: Application Not Authorized or Member not added.");
                }
              }

              //Check if it is password change command
              else if (cmd.equalsIgnoreCase("password_change_cmd")) {
                if (Authorize.isAuthenticated() && Config.getBoolean2("ismemberadded")) {

                  String familyId = message.getData().get("param1");

                  if(LogWriter.isLoggable(Log.INFO))
                    LogWriter.filteredLog(4, "C2DM  change password of family : " + familyId);

                  // An empty or missing id skips the extra-family check but still reaches the admin
                  // lookup. The stored list must hold the id between commas: ",12,34," matches "34"
                  // but not "3". For an extra-family id the method returns and admin mode is left
                  // untouched.
                  if (!TextUtils.isEmpty(familyId)) {

                    //check if the member is from extra family
                    if(Config.getString2("extrafamilyid").contains(","+familyId+",")){
                      if(LogWriter.isLoggable(Log.INFO))
                        LogWriter.filteredLog(4, "c2dm contain extra family id : " + familyId);

                      return;
                    }

                  }

                  //check if the member is admin for the family
                  Boolean res = DatabaseInterface.isAdminMode(familyId);

                  if(LogWriter.isLoggable(Log.INFO))
                    LogWriter.filteredLog(4, "Memner is admin : "+res+" for family id : " + familyId);

                  //turn off admin mode and notify
                  if (res) {
                    // Admin mode is cleared and the notification shown only when admin mode was on.
                    DatabaseInterface.setAdminMode(familyId, false);
                    ZaldaVikNotification.showFamilyNotification(familyId);

                  }

                } else {
                  if(LogWriter.isLoggable(Log.INFO))
                    LogWriter.filteredLog(4, "C2DM message: Application Not Authorized or Member not added.");
                }

              }
            }

          }
          catch (Exception e) {
            // Any failure is only logged, so one bad message does not stop later messages from being
            // handled.
            LogWriter.logException(e);
          }
        }
      }
    }
}
