/*
 * Handles taps on a media item in the conversation list. It looks up the message bound to the
 * tapped view and uses its subType to pick an action: subType 2 or 3 opens a video player, 1 opens
 * an image viewer, and 5 sends a generic VIEW intent for the file. Each launch is skipped when no
 * activity resolves the intent, and only the file case tells the user with a toast.
 */
package net.zaldavik.android.msg.ui;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import net.zaldavik.android.com.monitor.chat.media.VideoPlayActivity;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.StringConcat;
import net.zaldavik.android.msg.MMSHelper;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.zoomimage.ViewImages;

class MessengerConversationActivity$RecordsAdapter$2 implements View.OnClickListener {
    /**
     * Kept only to reach the enclosing conversation activity, which supplies the context, package
     * manager and launch point.
     */
    public final MessengerConversationActivity.RecordsAdapter adapter;

    public MessengerConversationActivity$RecordsAdapter$2(MessengerConversationActivity.RecordsAdapter recordsAdapter) {
        this.adapter = recordsAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "onMediaClick: id[" + view.getId() + "]");
        }
        MessengerConversationActivity activity = this.adapter.outer;
        // A null message ends the click with no action, and so does any subType other than 1, 2, 3
        // or 5.
        SMSData data = MessengerConversationActivity.getMessageFromView(view);
        if (data != null) {
            int subType = data.subType;
            if (subType == 2 || subType == 3) {
                // Video attachment
                Intent intent = new Intent(activity.currentActivity, VideoPlayActivity.class);
                // The player gets the message's sender field as its "path" extra, while the image
                // viewer below gets the id, contact and attachment instead.
                intent.putExtra("path", data.sender);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            } else if (subType == 1) {
                // Image attachment
                Intent intent = new Intent(activity.currentActivity, ViewImages.class);
                intent.putExtra("msgID", data.messageId);
                intent.putExtra("msgSender", data.contact);
                intent.putExtra("msgType", data.attachment);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            } else if (subType == 5) {
                // Other file: open it through the app's FileProvider
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                DocumentFile file = DocumentFile.fromSingleUri(activity, Uri.parse(data.sender));
                // The MIME type is "application/" plus the extension taken from the same string,
                // so an extension ext yields application/ext.
                String mimeType = StringConcat.concat("application/", MMSHelper.getFileExtension(data.sender));
                MessengerConversationActivity context = activity.currentActivity;
                String authority = activity.getApplicationContext().getPackageName() + ".provider";
                // The document's path becomes a File, which FileProvider wraps under the package
                // name plus ".provider" authority; getUriForFile throws if the file lies outside
                // the provider's configured paths.
                intent.setDataAndType(FileProvider.getUriForFile(context, authority, new File(file.getUri().getPath())), mimeType);
                intent.addFlags(1);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity, 2131952508, 1).show();
                }
            }
        }
    }
}
