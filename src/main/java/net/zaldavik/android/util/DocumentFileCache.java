package net.zaldavik.android.util;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

/**
 * The directory where ImageLoader looks for cached photo files: the app's cache directory.
 */
public class DocumentFileCache {

    public final DocumentFile cacheDir;

    public DocumentFileCache(Context context) {
        cacheDir = DocumentFile.fromFile(context.getCacheDir());
    }
}
