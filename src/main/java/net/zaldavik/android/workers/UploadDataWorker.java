package net.zaldavik.android.workers;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.URLUtils;

/**
 * Sends the uploads that Helper.uploadEvent and Helper.uploadFile queued in UPLOADQUEUE, oldest
 * first, to the event endpoint: a type 0 record's event XML as the body, a type 1 record's file as
 * raw bytes. A record is removed (and a file copy deleted) once the server answers 200. The first
 * failure ends the run and keeps that record and the ones after it for the next run.
 */
public class UploadDataWorker extends Worker {

    public UploadDataWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Runs once a network is connected. A run already queued or running is followed by this one,
     * so a record added while a run is sending is not left behind.
     */
    public static void enqueueUpload() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadDataWorker.class)
                .setConstraints(constraints)
                .addTag("UploadDataWorker")
                .build();
        WorkManager.getInstance(FamilyContant.appContext).enqueueUniqueWork("UploadDataWorker", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (FamilyContant.appContext == null) {
            FamilyContant.appContext = getApplicationContext();
        }
        boolean success = false;
        try {
            success = uploadRecords();
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        // Failure, not retry: the records stay queued for the next enqueueUpload.
        return success ? Result.success() : Result.failure();
    }

    public static boolean uploadRecords() throws Exception {
        if (!Authorize.isAuthenticated()) {
            int result = new Authorize().requestAuthorization(false);
            if (result != 200) {
                if (LogWriter.isLoggable(Log.ERROR)) {
                    LogWriter.log(Log.ERROR, "this cilent is not authenitcated...can not send Request");
                }
                return false;
            }
        }
        DatabaseInterface.getInstance();
        while (true) {
            long id;
            int type;
            String data;
            Cursor cursor = DatabaseInterface.query("UPLOADQUEUE", new String[]{"_id", "_type", "_data"}, null, null, "_id");
            try {
                if (cursor == null || !cursor.moveToFirst()) {
                    return true;
                }
                id = cursor.getLong(0);
                type = cursor.getInt(1);
                data = cursor.getString(2);
            } finally {
                DatabaseInterface.closeCursor(cursor);
            }

            int resultCode;
            if (type == 1) {
                File file = new File(data);
                String url = URLUtils.appendQueryParam(eventUrl(), "filename", URLEncoder.encode(file.getName(), "UTF-8"));
                resultCode = post(url, "application/octet-stream", readFile(file));
            } else {
                resultCode = post(eventUrl(), "application/xml", data.getBytes("UTF-8"));
            }
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "UploadDataWorker : record " + id + " type " + type + " result : " + resultCode);
            }
            if (resultCode != 200) {
                // As in the other workers, only a code the server answered goes to the shared
                // error handler.
                if (resultCode != -1) {
                    Helper.handleErrorCode(resultCode, "");
                }
                return false;
            }
            DatabaseInterface.deleteRows("UPLOADQUEUE", new String[]{String.valueOf(id)}, "_id=?");
            if (type == 1) {
                new File(data).delete();
            }
        }
    }

    public static String eventUrl() {
        return URLUtils.appendQueryParam("https://api.service.example/family/api/event", "authid", Config.getString2("authid"));
    }

    /**
     * Returns the code buildErrorResponse derives from the HTTP status and the body, or -1 when
     * no body came back.
     */
    public static int post(String url, String contentType, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(URLUtils.serverUrl(url)).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Accept", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            int httpCode = conn.getResponseCode();
            InputStream in = httpCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder response = new StringBuilder();
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
            }
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "UploadDataWorker response : " + response);
            }
            if (response.length() == 0) {
                return -1;
            }
            return Helper.buildErrorResponse(httpCode, response.toString()).responseCode;
        } finally {
            conn.disconnect();
        }
    }

    public static byte[] readFile(File file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }
}
