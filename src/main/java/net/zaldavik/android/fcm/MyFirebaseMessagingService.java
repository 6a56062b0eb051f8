package net.zaldavik.android.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.zaldavik.android.core.AddFamilyMember;
import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.LooperThread;
import net.zaldavik.android.monitor.util.Shortcuts;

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
                looperThread.handler.post(new MyFirebaseMessagingService$1(this, remoteMessage));

            }
        }
    }

}
