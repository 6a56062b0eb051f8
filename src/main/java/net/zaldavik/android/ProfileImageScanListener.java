/*
 * Handles media-scanner completion callbacks. The kind value fixed at construction picks the
 * switch branch. Each branch reads the static ProfileImageActivity.scanState into a local and
 * returns.
 */
package net.zaldavik.android;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Scan-completed callback shared by ProfileImageActivity (kind 0) and ProfileImageActivityNew (any other kind).
 */
public final class ProfileImageScanListener implements MediaScannerConnection.OnScanCompletedListener {
    /**
     * Selects the branch in onScanCompleted: 0 takes the first case, and every other value takes
     * the default case.
     */
    public final int kind;

    public ProfileImageScanListener(int k) { kind = k; }

    @Override
    public final void onScanCompleted(String filePath, Uri uri) {
        switch (kind) {
            case 0:
                {
                    int state = ProfileImageActivity.scanState;
                    return;
                }
            default:
                {
                    int state = ProfileImageActivity.scanState;
                    return;
                }
        }
    }
}
