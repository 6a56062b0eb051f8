package net.zaldavik.android.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import net.zaldavik.android.monitor.util.LogWriter;

/**
 * Hands one file to the media scanner so that it shows up in galleries. The scan starts on
 * construction, and the connection is closed once the scan is done.
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection connection;
    private final DocumentFile file;

    public SingleMediaScanner(Context context, DocumentFile file) {
        this.file = file;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // The app's media directories are plain files, so the uri path is the file path.
        connection.scanFile(file.getUri().getPath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "onScanCompleted : " + path + " : " + uri);
        }
        connection.disconnect();
    }
}
