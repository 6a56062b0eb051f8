/*
 * Confirms deleting the selected messages. It deletes them from the database, removes them from
 * the adapter's item list and drops date headers left without messages. It then clears the
 * selection and closes the action mode. The selection is read in both of the first two steps, so
 * it must stay unchanged until clearSelection near the end.
 */
package net.zaldavik.android.msg.ui;

import android.content.DialogInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.messages.IMessage;
import net.zaldavik.android.messages.MessagesListAdapter;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SMSData;

class MessengerConversationActivityNew$18 implements DialogInterface.OnClickListener {
    public final MessengerConversationActivityNew conversationActivity;

    public MessengerConversationActivityNew$18(MessengerConversationActivityNew messengerConversationActivityNew) {
        this.conversationActivity = messengerConversationActivityNew;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ArrayList selected = this.conversationActivity.adapter.getSelectedMessages();
        // Messages whose time is 0 get no database delete here but are still removed from the list
        // below.
        for (int size = selected.size() - 1; size >= 0; size--) {
            SMSData sMSData = (SMSData) selected.get(size);
            if (sMSData.time != 0) {
                DatabaseInterface.deleteSmsById(sMSData.messageId);
            }
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "MessengerConversationActivity  :: selecteditem : " + sMSData.text);
            }
        }
        // hideSearch runs before any positions are looked up, so the lookups see the list as it is
        // after that call.
        this.conversationActivity.hideSearch();
        Iterator it = this.conversationActivity.adapter.getSelectedMessages().iterator();
        boolean removed = false;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            // Each position is looked up fresh because every removal shifts later items; a
            // negative result means the message is not in the list, and it is skipped.
            int position = this.conversationActivity.adapter.getMessagePosition((IMessage) it.next());
            if (position >= 0) {
                this.conversationActivity.adapter.items.remove(position);
                this.conversationActivity.adapter.notifyItemRemoved(position);
                removed = true;
            }
        }
        if (removed) {
            // Collect date headers that no longer have messages below them
            ArrayList arrayList = new ArrayList();
            // A Date item is marked when it is first in the list or comes right after another
            // Date; e.g. items [Date, msg, Date, Date, msg] mark indices 0 and 3.
            for (int i2 = 0; i2 < this.conversationActivity.adapter.items.size(); i2++) {
                if (((MessagesListAdapter.Wrapper) this.conversationActivity.adapter.items.get(i2)).item instanceof Date) {
                    if (i2 == 0) {
                        arrayList.add(Integer.valueOf(i2));
                    } else if (((MessagesListAdapter.Wrapper) this.conversationActivity.adapter.items.get(i2 - 1)).item instanceof Date) {
                        arrayList.add(Integer.valueOf(i2));
                    }
                }
            }
            // The marked indices are collected in rising order, so they are reversed and removed
            // from the highest down; going upward would shift later indices and remove the wrong
            // items.
            Collections.reverse(arrayList);
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                int intValue = ((Integer) it2.next()).intValue();
                this.conversationActivity.adapter.items.remove(intValue);
                this.conversationActivity.adapter.notifyItemRemoved(intValue);
            }
        }
        // The selection is cleared only after both loops that read it have finished.
        this.conversationActivity.adapter.clearSelection();
        this.conversationActivity.updateEmptyView();
        if (this.conversationActivity.actionMode != null) {
            this.conversationActivity.actionMode.finish();
        }
    }
}
