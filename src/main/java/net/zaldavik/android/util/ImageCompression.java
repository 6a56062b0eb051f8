package net.zaldavik.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.io.InputStream;

import net.zaldavik.android.monitor.util.LogWriter;

/**
 * Decodes pictures for display and upload. With scaleDown set, a picture larger than
 * maxWidth x maxHeight is shrunk, keeping its aspect ratio, until it fits; smaller pictures keep
 * their size. Without it the picture is decoded at full size.
 */
public class ImageCompression {

    public float maxWidth = 612.0f;
    public float maxHeight = 816.0f;

    private final Activity activity;
    private final boolean scaleDown;

    public ImageCompression(Activity activity, boolean scaleDown) {
        this.activity = activity;
        this.scaleDown = scaleDown;
    }

    /**
     * Returns null when the picture cannot be read or decoded.
     */
    public Bitmap compressImage(Uri imageUri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (scaleDown) {
                options.inJustDecodeBounds = true;
                decode(imageUri, options);
                options.inJustDecodeBounds = false;
                // Halves the size while decoding as long as the result still covers the limits;
                // the exact size is reached by the scaling below.
                int sampleSize = 1;
                while (options.outWidth / (sampleSize * 2) >= maxWidth
                        && options.outHeight / (sampleSize * 2) >= maxHeight) {
                    sampleSize *= 2;
                }
                options.inSampleSize = sampleSize;
            }
            Bitmap bitmap = decode(imageUri, options);
            if (bitmap == null || !scaleDown) {
                return bitmap;
            }
            float ratio = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
            if (ratio >= 1f) {
                return bitmap;
            }
            int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
            int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "compressImage : " + imageUri + " : " + width + "x" + height);
            }
            return scaled;
        } catch (IOException e) {
            LogWriter.logException(e);
            return null;
        }
    }

    /**
     * True when the file holds a picture that can be decoded, i.e. one with a width and a height.
     */
    public boolean validateImage(DocumentFile imageFile) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(imageFile.getUri(), options);
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (IOException e) {
            LogWriter.logException(e);
            return false;
        }
    }

    private Bitmap decode(Uri imageUri, BitmapFactory.Options options) throws IOException {
        InputStream in = activity.getContentResolver().openInputStream(imageUri);
        if (in == null) {
            throw new IOException("cannot open " + imageUri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
