/*
 * Dialog button listener whose only action is to cancel its own dialog, touching no data.
 */
package net.zaldavik.android.msg.ui;

import android.content.DialogInterface;

class MessengerConversationActivityNew$17 implements DialogInterface.OnClickListener {
    MessengerConversationActivityNew$17() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
