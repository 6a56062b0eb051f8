/*
 * Confirms deleting a whole conversation. The special number "TiQuery" clears all feedback; any
 * other number clears the rows for that number. The dialog then closes and the activity's handler
 * is told.
 */
package net.zaldavik.android.msg.ui;

import android.content.DialogInterface;

import net.zaldavik.android.core.DatabaseInterface;

class MessengerConversationActivityNew$11 implements DialogInterface.OnClickListener {
    public final MessengerConversationActivityNew conversationActivity;

    public MessengerConversationActivityNew$11(MessengerConversationActivityNew messengerConversationActivityNew) {
        this.conversationActivity = messengerConversationActivityNew;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (MessengerConversationActivityNew.conversationNumber.equals("TiQuery")) {
            DatabaseInterface.deleteAllFeedback();
        } else {
            DatabaseInterface.deleteAllByNumber(MessengerConversationActivityNew.conversationNumber);
        }
        dialogInterface.cancel();
        // Message 1 is sent only after the delete call has returned.
        this.conversationActivity.handler.sendEmptyMessage(1);
    }
}
