/*
 * Acts on the item picked from a message's option dialog, using the message captured when the
 * listener was created. Item 0 deletes the message and its file, then reloads the list. Item 1
 * forwards, resends or re-uploads it depending on its type, item 2 copies it to the clipboard, and
 * item 4 shares it. Any other index only closes the dialog, which every path does at the end.
 */
package net.zaldavik.android.msg.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import net.zaldavik.android.MessengerActivity;
import net.zaldavik.android.com.monitor.chat.media.UploadMediaFile;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.zoomimage.ViewImages;

class MessengerConversationActivity$RecordsAdapter$3 implements DialogInterface.OnClickListener {
    public final MessengerConversationActivity.RecordsAdapter adapter;
    public final SMSData data;

    public MessengerConversationActivity$RecordsAdapter$3(MessengerConversationActivity.RecordsAdapter recordsAdapter, SMSData smsData) {
        this.adapter = recordsAdapter;
        this.data = smsData;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        String authority;
        Uri uri;
        Intent intent;
        switch (i) {
            case 0:
                SMSData data = this.data;
                // A message whose time is 0 is never deleted, and the click then only closes the
                // dialog.
                if (data.time != 0) {
                    // Delete the message, reload the list and remove its attached file
                    DatabaseInterface.deleteSmsById(data.messageId);
                    MessengerConversationActivity activity = this.adapter.outer;
                    // The adapter is cleared before fillData reloads the rows so entries are not
                    // added twice; a null adapter is skipped.
                    ArrayAdapter listAdapter = activity.recordsAdapter;
                    if (listAdapter != null) {
                        listAdapter.clear();
                    }
                    activity.fillData();
                    // A first position other than -1 means a scroll position was saved, so the
                    // list returns to that row and top offset after the reload.
                    if (activity.mFirstScrollPosition != -1) {
                        activity.ensureList();
                        activity.listView.setSelectionFromTop(activity.mFirstScrollPosition, activity.mLastTopPosition);
                    }
                    // The file is removed through its document URI only when sender is non-empty,
                    // after the database row is already gone.
                    if (!TextUtils.isEmpty(data.sender)) {
                        DocumentFile.fromSingleUri(activity, Uri.parse(data.sender)).delete();
                    }
                }
                break;
            case 1:
                SMSData data2 = this.data;
                int type = data2.type;
                // Types 128 and 131 behave like the default branch: the id goes to
                // MessengerActivity as a one-element array under FRWD_TEXT.
                if (type == 128 || type == 131) {
                    long[] ids = {data2.messageId};
                    Intent intent2 = new Intent(this.adapter.outer, MessengerActivity.class);
                    intent2.putExtra("FRWD_TEXT", ids);
                    this.adapter.outer.startActivity(intent2);
                    break;
                } else if (type == 4) {
                    this.adapter.outer.new AsyncSendSMS(data2).execute();
                    break;
                } else if (type == 130) {
                    // Resend the media message as a new upload
                    SMSData copy = new SMSData(System.currentTimeMillis(), "", 129);
                    copy.contact = new String(data2.contact);
                    copy.sender = data2.sender;
                    copy.subType = data2.subType;
                    copy.subject = data2.subject;
                    copy.attachment = data2.attachment;
                    copy.timestampExtra = data2.timestampExtra;
                    copy.status = 3;
                    copy.messageId = SmsBroadcastReceiver.addMessageInDatabase(copy);
                    new UploadMediaFile("/agtalk/", DocumentFile.fromFile(new File(Uri.parse(copy.sender).getPath())), copy, false).execute(new Void[0]);
                    break;
                } else {
                    long[] ids = {data2.messageId};
                    Intent intent3 = new Intent(this.adapter.outer, MessengerActivity.class);
                    intent3.putExtra("FRWD_TEXT", ids);
                    this.adapter.outer.startActivity(intent3);
                    break;
                }
            case 2:
                ((ClipboardManager) this.adapter.outer.getSystemService("clipboard")).setText(this.data.serializedMessage);
                break;
        }
        // Index 4 is handled outside the switch, which has no case for it.
        if (i == 4) {
            SMSData data3 = this.data;
            int type = data3.type;
            // Types 128 through 135 inclusive are shared as an exported file, so 130 exports while
            // 4 falls to the plain-text share. A null export shares nothing.
            if (type >= 128 && type <= 135) {
                DocumentFile exportMmsImage = ViewImages.exportMmsImage(this.adapter.outer, data3);
                if (exportMmsImage != null) {
                    Context context = this.adapter.outer;
                    authority = context.getApplicationContext().getPackageName() + ".provider";
                    // The export gets a content URI from the same package-plus-".provider"
                    // authority, and the SEND intent carries it as a stream typed with the
                    // document's own MIME type.
                    uri = FileProvider.getUriForFile(context, authority, new File(exportMmsImage.getUri().getPath()));
                    intent = new Intent("android.intent.action.SEND");
                    intent.addFlags(524288);
                    intent.setType(exportMmsImage.getType());
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    context.startActivity(Intent.createChooser(intent, "Share using"));
                }
            } else {
                Intent intent4 = new Intent("android.intent.action.SEND");
                intent4.setType("text/plain");
                intent4.putExtra("android.intent.extra.TEXT", data3.text);
                this.adapter.outer.startActivity(Intent.createChooser(intent4, "Share Message"));
            }
        }
        // Runs after every choice, including ones that did nothing.
        dialogInterface.cancel();
    }
}
