package net.zaldavik.android.msg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.InputStream;

import net.zaldavik.android.monitor.util.LogWriter;

/**
 * Media type helpers of the chat. Media types: 0 none (text), 1 image, 2 audio, 3 video, 4 link,
 * 5 other file.
 */
public class MMSHelper {

    /**
     * Longest side of an image loaded as a thumbnail, in pixels.
     */
    private static final int THUMBNAIL_SIZE = 256;

    /**
     * The text after the last dot of the last path segment, without the dot: "a/b/IMG_1.jpg"
     * gives "jpg". Returns "" when there is none.
     */
    public static String getFileExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot + 1);
    }

    /**
     * image/* gives 1, audio/* 2, video/* 3, any other MIME type 5, and an empty one 0.
     */
    public static int getMediaTypeFromMime(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return 0;
        }
        if (mimeType.startsWith("image/")) {
            return 1;
        }
        if (mimeType.startsWith("audio/")) {
            return 2;
        }
        if (mimeType.startsWith("video/")) {
            return 3;
        }
        return 5;
    }

    public static String getMediaTypeName(int mediaType) {
        switch (mediaType) {
            case 1:
                return "Image";
            case 2:
                return "Audio";
            case 3:
                return "Video";
            case 4:
                return "Link";
            case 5:
                return "File";
            default:
                return "Media";
        }
    }

    /**
     * Decodes the image of a message from its file Uri (data.sender). A thumbnail is scaled down
     * while decoding so that its longest side is about THUMBNAIL_SIZE. Returns null when the
     * image cannot be read.
     */
    public static Bitmap getMmsImage(Context context, SMSData data, boolean thumbnail) {
        if (data == null || TextUtils.isEmpty(data.sender)) {
            return null;
        }
        Uri uri = Uri.parse(data.sender);
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (thumbnail) {
                options.inJustDecodeBounds = true;
                in = context.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                int sampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= THUMBNAIL_SIZE) {
                    sampleSize *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
            }
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            LogWriter.logException(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
