package net.zaldavik.android.com.monitor.chat.media;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import net.zaldavik.android.com.monitor.core.HTTPTransport;
import net.zaldavik.android.com.monitor.httphelper.CustomMultiPartEntity;
import net.zaldavik.android.com.monitor.protocol.SendMessage;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.monitor.util.URLUtils;

import org.json.JSONObject;

/**
 * Moves the media of one chat message. With a file it uploads the file and then posts the chat
 * message naming the stored file; without one it downloads the media of a received message
 * (message.sender holds its name on the server). The task is listed in
 * UploadFileManager.uploadFiles under the message id while it runs, so a list row showing the
 * message can follow its progress.
 */
public class UploadMediaFile extends AsyncTask<Void, Long, Boolean> {

    /**
     * The row id of the conversation layout's progress bar (as in
     * MessengerConversationActivity.getView).
     */
    private static final int ROW_PROGRESS_BAR_ID = 2131362727;

    /**
     * The message whose media moves; the list row showing it is message.view.
     */
    public SMSData message;

    /**
     * Shows the progress when set; otherwise the progress bar of message.view is used.
     */
    public ProgressBar progressBar = null;

    public final String path;
    public final DocumentFile file;

    /**
     * For a download: true when started on arrival of the message rather than by the user, so the
     * downloaded message stays unread (132) instead of read (131).
     */
    public final boolean autoDownload;

    public final long messageId;
    public long total = 0;
    public long transferred = 0;

    /**
     * path is a folder hint sent with the upload ("/agtalk/" or ""); file is null for a download.
     */
    public UploadMediaFile(String path, DocumentFile file, SMSData message, boolean autoDownload) {
        this.path = path == null ? "" : path;
        this.file = file;
        this.message = message;
        this.autoDownload = autoDownload;
        this.messageId = message.messageId;
        this.total = file != null ? file.length() : message.timestampExtra;
    }

    /**
     * Upload into the "/agtalk/" folder.
     */
    public UploadMediaFile(DocumentFile file, SMSData message) {
        this("/agtalk/", file, message, false);
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        UploadFileManager.uploadFiles.put(messageId, this);
        updateProgress();
    }

    @Override
    public final Boolean doInBackground(Void... params) {
        Helper.lockCpu();
        boolean result = false;
        try {
            if (file != null) {
                result = upload();
            } else {
                result = download();
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            Helper.unlockCpu();
        }
        return result;
    }

    @Override
    public final void onProgressUpdate(Long... values) {
        transferred = values[0];
        updateProgress();
    }

    /**
     * Shows the current percentage on the progress bar, if there is one.
     */
    public final void updateProgress() {
        ProgressBar bar = progressBar;
        if (bar == null && message != null && message.view != null) {
            View found = message.view.findViewById(ROW_PROGRESS_BAR_ID);
            if (found instanceof ProgressBar) {
                bar = (ProgressBar) found;
            }
        }
        if (bar == null) {
            return;
        }
        int percent = total > 0 ? (int) (transferred * 100.0 / total + 0.5) : 0;
        bar.setVisibility(View.VISIBLE);
        bar.setMax(100);
        bar.setProgress(Math.min(percent, 100));
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "UploadMediaFile : progress " + percent + " for " + messageId);
        }
    }

    @Override
    public final void onPostExecute(Boolean result) {
        UploadFileManager.uploadFiles.remove(messageId);
        ProgressBar bar = progressBar;
        if (bar == null && message != null && message.view != null) {
            View found = message.view.findViewById(ROW_PROGRESS_BAR_ID);
            if (found instanceof ProgressBar) {
                bar = (ProgressBar) found;
            }
        }
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "UploadMediaFile : " + (file != null ? "upload" : "download") + " of " + messageId + " result " + result);
        }
        if (SmsBroadcastReceiver.handler != null) {
            SmsBroadcastReceiver.handler.sendMessage(Message.obtain(SmsBroadcastReceiver.handler, 5, message));
        }
    }

    /**
     * Uploads the file, then posts the chat message with the stored name. A failure at either
     * step marks the message failed (130), which the conversation offers to send again.
     */
    public final boolean upload() {
        String familyId = TextUtils.isEmpty(message.configKey) ? Config.getFamilyId() : message.configKey;
        String remoteName = null;
        try {
            String uploadUrl = "https://uf.service.example/family/umf?authid=" + Config.getString("authid")
                    + "&familyid=" + familyId;
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "Media upload url:[" + uploadUrl.replaceAll("authid=[^&]*", "authid=***") + "] file "
                        + file.getName() + " size " + file.length());
            }
            HttpsURLConnection connection = (HttpsURLConnection) new URL(URLUtils.serverUrl(uploadUrl)).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=*****");
            connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");

            CustomMultiPartEntity.ProgressListener listener = new CustomMultiPartEntity.ProgressListener() {
                @Override
                public long getLength() {
                    return file.length();
                }

                @Override
                public void onProgress(long num) {
                    publishProgress(Math.min(num, total));
                }

                @Override
                public void onStart() {
                }
            };

            String contentType = TextUtils.isEmpty(message.subject)
                    ? URLConnection.guessContentTypeFromName(file.getName()) : message.subject;
            CustomMultiPartEntity.CountingOutputStream out =
                    new CustomMultiPartEntity.CountingOutputStream(connection.getOutputStream(), listener);
            out.writeBytes("--*****\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"path\"\r\n\r\n");
            out.writeBytes(path + "\r\n");
            out.writeBytes("--*****\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
            out.writeBytes("Content-Type: " + contentType + "\r\n\r\n");
            InputStream in = FamilyContant.appContext.getContentResolver().openInputStream(file.getUri());
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            out.writeBytes("\r\n--*****--\r\n");
            out.flush();
            out.close();

            int responseCode = connection.getResponseCode();
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "Media upload response: " + responseCode);
            }
            if (responseCode >= 200 && responseCode < 300) {
                remoteName = path + file.getName();
                InputStream responseStream = connection.getInputStream();
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                while ((count = responseStream.read(buffer)) != -1) {
                    response.write(buffer, 0, count);
                }
                responseStream.close();
                try {
                    JSONObject json = new JSONObject(response.toString("UTF-8"));
                    if (!TextUtils.isEmpty(json.optString("filename", ""))) {
                        remoteName = json.getString("filename");
                    }
                } catch (Exception e) {
                    LogWriter.logException(e);
                }
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        boolean sent = false;
        if (remoteName != null) {
            SendMessage sendMessage = new SendMessage(message);
            sendMessage.msg.senderUuid = Config.getString2("uuidFP");
            sendMessage.msg.senderName = remoteName;
            sent = new HTTPTransport(FamilyContant.appContext).sendMessage(sendMessage);
        }
        if (!sent) {
            message.type = 130;
            DatabaseInterface.updateMessageType(messageId, 130);
        }
        return sent;
    }

    /**
     * Downloads message.sender from the server into the folder of its media type and points the
     * stored message at the local file.
     */
    public final boolean download() {
        String familyId = TextUtils.isEmpty(message.configKey) ? Config.getFamilyId() : message.configKey;
        String remoteName = message.sender;
        if (TextUtils.isEmpty(remoteName)) {
            return false;
        }
        DocumentFile localFile = null;
        try {
            String downloadUrl = "https://uf.service.example/family/dmf?filename=" + URLEncoder.encode(remoteName, "UTF-8")
                    + "&authid=" + Config.getString("authid") + "&familyid=" + familyId;
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "Media download url:[" + downloadUrl.replaceAll("authid=[^&]*", "authid=***") + "]");
            }
            HttpsURLConnection connection = (HttpsURLConnection) new URL(URLUtils.serverUrl(downloadUrl)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.INFO, "Media download response: " + responseCode);
                }
                return false;
            }
            if (connection.getContentLength() > 0) {
                total = connection.getContentLength();
            }

            DocumentFile dir;
            if (message.subType == 1) {
                dir = Helper.getImageDirectory();
            } else if (message.subType == 3) {
                dir = net.zaldavik.android.msg.Helper.getVideosDir();
            } else {
                dir = net.zaldavik.android.msg.Helper.getAudioDir();
            }
            String name = remoteName.substring(remoteName.lastIndexOf('/') + 1);
            localFile = dir.createFile(message.subject, name);

            InputStream in = connection.getInputStream();
            OutputStream out = FamilyContant.appContext.getContentResolver().openOutputStream(localFile.getUri());
            byte[] buffer = new byte[1024];
            long count = 0;
            long sinceReport = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                count += read;
                sinceReport += read;
                if (sinceReport > 10000) {
                    sinceReport = 0;
                    publishProgress(count);
                }
            }
            out.flush();
            out.close();
            in.close();
            publishProgress(count);
        } catch (Exception e) {
            LogWriter.logException(e);
            if (localFile != null) {
                localFile.delete();
            }
            return false;
        }

        String authority = FamilyContant.appContext.getPackageName() + ".provider";
        Uri localUri = FileProvider.getUriForFile(FamilyContant.appContext, authority, new File(localFile.getUri().getPath()));
        message.sender = localUri.toString();
        message.type = autoDownload ? 132 : 131;
        DatabaseInterface.updateMessage(messageId, message.type, message.text, message.sender, familyId);
        return true;
    }
}
