/*
 * Wraps the activity's updatePlayback for one message row in a Runnable, so that the refresh can
 * be scheduled to run later instead of at once.
 */
package net.zaldavik.android.msg.ui;

import net.zaldavik.android.messages.MessageHolders;

class MessengerConversationActivityNew$13 implements Runnable {
    public final MessengerConversationActivityNew conversationActivity;
    /**
     * The holder is fixed at construction, so every run refreshes that same row's playback.
     */
    public final MessageHolders.BaseMessageViewHolder messageHolder;

    public MessengerConversationActivityNew$13(MessengerConversationActivityNew messengerConversationActivityNew, MessageHolders.BaseMessageViewHolder baseMessageViewHolder) {
        this.conversationActivity = messengerConversationActivityNew;
        this.messageHolder = baseMessageViewHolder;
    }

    @Override
    public final void run() {
        this.conversationActivity.updatePlayback(this.messageHolder);
    }
}
