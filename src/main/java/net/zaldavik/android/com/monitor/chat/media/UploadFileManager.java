/*
 * Keeps one shared map from long IDs to UploadMediaFile entries; getUploadFile looks an entry up,
 * logs it, and returns null for an unknown ID.
 */
package net.zaldavik.android.com.monitor.chat.media;

import android.util.Log;
import java.util.HashMap;

import net.zaldavik.android.monitor.util.LogWriter;

public class UploadFileManager {

    public static final HashMap<Long, UploadMediaFile> uploadFiles = new HashMap<Long, UploadMediaFile>();

    public static UploadMediaFile getUploadFile(long id) {
        UploadMediaFile mediaFile = uploadFiles.get(id);
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "UploadFile: get" + mediaFile);
        }
        return mediaFile;
    }
}
