package net.zaldavik.android.msg;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Date;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.LogWriter;

/**
 * Helpers of the messaging part: the JSON POST used by the HttpURLConnection clients, the media
 * folders of the chat, contacts and thumbnails.
 */
public class Helper {

    /**
     * Writes body as UTF-8 to the prepared connection and returns the answer body. For an HTTP
     * status of 400 or more the error body is read, so the caller still sees the server's JSON.
     * Returns null when the answer has no body. I/O errors are thrown to the caller.
     */
    public static String sendHttpRequest(HttpURLConnection connection, String body) throws IOException {
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.flush();
        out.close();

        int responseCode = connection.getResponseCode();
        InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "sendHttpRequest : no response body, code " + responseCode);
            }
            return null;
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            response.write(buffer, 0, count);
        }
        in.close();
        return response.toString("UTF-8");
    }

    /**
     * Copies the content of src into dst through the content resolver.
     */
    public static void copyUri(Uri src, Uri dst) throws IOException {
        InputStream in = FamilyContant.appContext.getContentResolver().openInputStream(src);
        OutputStream out = FamilyContant.appContext.getContentResolver().openOutputStream(dst);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Date label of the conversation list: "Today", "Yesterday" or a date such as "Mar 05, 2024".
     */
    public static String formatDateLabel(long time) {
        if (DateUtils.isToday(time)) {
            return "Today";
        }
        if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            return "Yesterday";
        }
        return DateFormat.format("MMM dd, yyyy", new Date(time)).toString();
    }

    /**
     * The app's own folder in its external files directory. The chat folders and
     * monitor.util.Helper.getProfilePhotoDirectory are inside it. (Chat images go to
     * monitor.util.Helper.getImageDirectory.)
     */
    public static DocumentFile getAppDir() {
        return DocumentFile.fromFile(FamilyContant.appContext.getExternalFilesDir(null));
    }

    /**
     * Chat audio and other files.
     */
    public static DocumentFile getAudioDir() {
        return getSubDir("ZaldaVik Audio");
    }

    /**
     * Chat videos.
     */
    public static DocumentFile getVideosDir() {
        return getSubDir("ZaldaVik Videos");
    }

    private static DocumentFile getSubDir(String name) {
        DocumentFile baseDir = getAppDir();
        DocumentFile dir = baseDir.findFile(name);
        if (dir == null) {
            dir = baseDir.createDirectory(name);
        }
        return dir;
    }

    /**
     * Display name of the contact that has this phone number, or "" when there is none.
     */
    public static String getContactName(Context context, String number) {
        String name = "";
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name == null ? "" : name;
    }

    /**
     * The phone numbers of a contact picked from ContactsContract.Contacts, joined by commas, or ""
     * when it has none.
     */
    public static String getContactPhoneNumbers(Uri contactUri, Context context) {
        StringBuilder numbers = new StringBuilder();
        Cursor contactCursor = null;
        Cursor phoneCursor = null;
        try {
            contactCursor = context.getContentResolver().query(contactUri,
                    new String[]{ContactsContract.Contacts._ID}, null, null, null);
            if (contactCursor != null && contactCursor.moveToFirst()) {
                String contactId = contactCursor.getString(0);
                phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                while (phoneCursor != null && phoneCursor.moveToNext()) {
                    if (numbers.length() > 0) {
                        numbers.append(",");
                    }
                    numbers.append(phoneCursor.getString(0));
                }
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "contact numbers : " + numbers);
        }
        return numbers.toString();
    }

    /**
     * Shows a thumbnail of an image or video message that is on this device. Returns false, and
     * leaves the view as it is, for other messages or when no thumbnail can be made.
     */
    public static boolean setMediaThumbnail(Context context, ImageView imageView, SMSData data) {
        if (TextUtils.isEmpty(data.sender)) {
            return false;
        }
        Bitmap thumbnail = null;
        if (data.subType == 1) {
            thumbnail = MMSHelper.getMmsImage(context, data, true);
        } else if (data.subType == 3) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, Uri.parse(data.sender));
                thumbnail = retriever.getFrameAtTime();
            } catch (Exception e) {
                LogWriter.logException(e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
        }
        if (thumbnail == null) {
            return false;
        }
        imageView.setImageBitmap(thumbnail);
        return true;
    }
}
