/*
 * Posts one chat message as JSON over HTTPS to the messaging server and reports whether the server
 * accepted it. sendSmsData wraps an SMSData in a SendMessage, stamps the stored sender id on it
 * and passes it to sendMessage. sendMessage adds the stored auth id to the URL, posts the JSON and
 * reads the status code: success, a cleared cell number (445), or a cleared login followed by a
 * scheduled relaunch and process exit (409). Both send methods are synchronized on the instance,
 * so sends through one transport never overlap. CpuLockThread holds the CPU lock only while its
 * run method executes.
 */
package net.zaldavik.android.com.monitor.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import net.zaldavik.android.com.monitor.protocol.SendMessage;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.URLUtils;
import net.zaldavik.android.msg.Helper;
import net.zaldavik.android.msg.SMSData;

public class HTTPTransport {
    public Context context = null;

    public HTTPTransport(Context context) {
        this.context = context;
    }

    /**
     * Null data returns false with no network call; otherwise the result is exactly what
     * sendMessage reports.
     */
    public final synchronized boolean sendSmsData(SMSData data) {
        if (data != null) {
            SendMessage msg = new SendMessage(data);
            // The sender id is always replaced with the stored "uuidFP" value, whatever the
            // SMSData carried.
            msg.msg.senderUuid = Config.getString2("uuidFP");
            return sendMessage(msg);
        }
        return false;
    }

    /**
     * Never throws: any failure while building, sending or reading is logged and yields false, and
     * the elapsed time is logged on every path.
     */
    public final synchronized boolean sendMessage(SendMessage msg) {
        String message = msg.msg.body;
        long time = System.currentTimeMillis();
        boolean success = false;
        try {
            String url = "https://cp.service.example/family/msg";
            String requestUrl = URLUtils.appendQueryParam(url, "authid", Config.getString2("authid"));
            if (LogWriter.isLoggable(Log.INFO)) {
                // The auth id is kept out of the log
                LogWriter.log(Log.INFO, "sendMessage url:" + url);
            }
            URL urlBase = new URL(URLUtils.serverUrl(requestUrl));

            // The cast needs an https URL; any other scheme throws ClassCastException, which the
            // generic catch turns into false.
            HttpsURLConnection connection = (HttpsURLConnection) urlBase.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            String jsonMessage = msg.toJson();
            String response = Helper.sendHttpRequest(connection, jsonMessage);
            // The code used is the responseCode that buildErrorResponse derives from the raw HTTP
            // code and body, so it can be 0 as well as an HTTP status.
            int statusCode = (int) net.zaldavik.android.monitor.util.Helper.buildErrorResponse(connection.getResponseCode(), response).responseCode;
            if (LogWriter.isLoggable(Log.WARN)) {
                LogWriter.log(Log.WARN, "sendMessage response: " + statusCode);
            }
            // Both parts are required: a 200 with an empty body still returns false.
            if ((statusCode == HttpURLConnection.HTTP_OK || statusCode == 0) && !TextUtils.isEmpty(response)) {
                success = true;
            } else if (statusCode == 445) {
                // 445 clears only the stored cell number; the call still returns false.
                net.zaldavik.android.msg.Config.putSmartCallPreference(context, "cell__number", "");
            } else if (statusCode == 409) {
                // 409 clears both the cell number and the auth id before the relaunch is set up.
                net.zaldavik.android.msg.Config.putSmartCallPreference(context, "cell__number", "");
                net.zaldavik.android.msg.Config.putSmartCallPreference(context, "auth_id", "");

                // Restart the app shortly after exiting
                Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // Without a launch intent nothing is scheduled, the process keeps running and the
                // call returns false.
                if (i != null) {
                    i.setPackage("net.zaldavik.android");
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent pendingIntent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Request code 223344 with FLAG_CANCEL_CURRENT replaces any relaunch
                        // already pending; FLAG_IMMUTABLE is only added from API 23, where it
                        // exists.
                        pendingIntent = PendingIntent.getActivity(context, 223344, i,
                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(context, 223344, i,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                    }
                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // The alarm fires the launch intent 100 ms later, after the exit below has
                    // ended the process.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                    System.exit(0);
                }
            }
        } catch (SSLException e) {
            if (LogWriter.isLoggable(Log.ERROR)) {
                LogWriter.logException(e);
            }
        } catch (Exception e) {
            if (LogWriter.isLoggable(Log.ERROR)) {
                LogWriter.logException(e);
            }
        }
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "sendMessage: " + "timetaken: " + (System.currentTimeMillis() - time));
        }
        return success;
    }

    static class CpuLockThread extends Thread {
        @Override
        public final void run() {
            super.run();
            // lockCpu is paired with unlockCpu in finally, so the lock is released however the
            // body ends.
            net.zaldavik.android.monitor.util.Helper.lockCpu();
            try {
                // Always raises a NullPointerException, which is swallowed below
                throw null;
            } catch (Exception e) {
            } finally {
                net.zaldavik.android.monitor.util.Helper.unlockCpu();
            }
        }
    }
}
