/*
 * Sends a feedback text to the server as a JSON POST and returns a status code. The constructor
 * stores the text, and sendFeedback wraps it with the stored "authid" in a ZaldaVikFeedbackRequest
 * and serializes it. It then posts the JSON through msg.Helper.sendHttpRequest and turns the HTTP
 * status and body into a code through monitor.util.Helper.buildErrorResponse. Sends are serialized
 * on the class lock, and the result is -1 whenever no response body arrives or any step throws.
 */
package net.zaldavik.android.core;

import android.util.Log;
import java.net.HttpURLConnection;
import java.net.URL;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.Helper;
import net.zaldavik.android.protocol.ZaldaVikFeedbackRequest;
import net.zaldavik.android.monitor.util.URLUtils;

public class ZaldaVikFeedBack {
    /**
     * Public and mutable; its value is read only when sendFeedback builds the request, so changing
     * it before the call changes what is sent.
     */
    public String feedbackContent = "";

    public ZaldaVikFeedBack(String content) {
        this.feedbackContent = content;
    }

    public final int sendFeedback() {
        // Stays -1 when the response body is null or an exception is caught, so callers can tell
        // those cases from a real HTTP code.
        int httpUrlResponseCode_p = -1;
        // Locking on the class object rather than the instance makes sends from every instance and
        // thread run one at a time.
        synchronized (ZaldaVikFeedBack.class) {
            try {
                String strUrl_l = "https://ua.service.example/app/api/feedback";
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "url : "+strUrl_l);
                ZaldaVikFeedbackRequest feedbackRequest_l = new ZaldaVikFeedbackRequest();
                // Set auth id
                feedbackRequest_l.authId = Config.getString("authid");
                // Set feedback content
                feedbackRequest_l.content = feedbackContent;
                // Convert request to json string
                String content_l = feedbackRequest_l.toJson();
                if(LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.DEBUG,"Feedback content : "+feedbackContent);
                // URLUtils.serverUrl may rewrite the fixed address before the URL is built, and a
                // malformed result throws into the catch below.
                URL url_l = new URL(URLUtils.serverUrl(strUrl_l));
                HttpURLConnection urlCon_l = (HttpURLConnection) url_l.openConnection();
                urlCon_l.setRequestMethod("POST");
                urlCon_l.setDoOutput(true);
                urlCon_l.setUseCaches(false);
                urlCon_l.setRequestProperty("Content-Type", "application/json");
                urlCon_l.setRequestProperty("Accept","application/json");
                // The request body is written and the response read inside this helper; a null
                // return is handled by the else branch.
                String strContent_l = Helper.sendHttpRequest(urlCon_l, content_l);
                if(LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.DEBUG,"Feedback response : "+strContent_l);
                if (null != strContent_l) {
                    // The returned code is the responseCode field produced by buildErrorResponse
                    // from the status and body, cast to int, rather than the raw getResponseCode
                    // value.
                    int responseCode = (int) net.zaldavik.android.monitor.util.Helper.buildErrorResponse(urlCon_l.getResponseCode(), strContent_l).responseCode;
                    if( LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.DEBUG,"httpUrlResponseCode : "+responseCode);
                    httpUrlResponseCode_p = responseCode;
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        if( LogWriter.isLoggable(Log.INFO)) {
                            LogWriter.log(Log.DEBUG,"Feedback success");
                        }
                    }
                }
                else {
                    if( LogWriter.isLoggable(Log.ERROR))
                        LogWriter.log(Log.DEBUG,"null http response");
                }
            } catch (Exception exception_p) {
                if( LogWriter.isLoggable(Log.ERROR))
                    LogWriter.logStackTrace(exception_p);
                LogWriter.recordException(exception_p);
            }
        }
        return httpUrlResponseCode_p;
    }
}
