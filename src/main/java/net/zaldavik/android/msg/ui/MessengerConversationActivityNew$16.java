/*
 * Completion listener that, when a voice message finishes, passes that row's holder to the
 * activity's onPlaybackComplete.
 */
package net.zaldavik.android.msg.ui;

import android.media.MediaPlayer;

import net.zaldavik.android.messages.MessageHolders;

class MessengerConversationActivityNew$16 implements MediaPlayer.OnCompletionListener {
    public final MessengerConversationActivityNew conversationActivity;
    /**
     * The holder is bound at construction, so the callback ignores its MediaPlayer argument and
     * reports the row it was made for.
     */
    public final MessageHolders.BaseMessageViewHolder messageHolder;

    public MessengerConversationActivityNew$16(MessengerConversationActivityNew messengerConversationActivityNew, MessageHolders.BaseMessageViewHolder baseMessageViewHolder) {
        this.conversationActivity = messengerConversationActivityNew;
        this.messageHolder = baseMessageViewHolder;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        String str = MessengerConversationActivityNew.conversationNumber;
        this.conversationActivity.onPlaybackComplete(this.messageHolder);
    }
}
