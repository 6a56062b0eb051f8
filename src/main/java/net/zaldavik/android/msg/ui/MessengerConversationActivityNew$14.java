/*
 * Ends playback for one voice message row. It resets the seek bar, stops the player if it is still
 * playing, releases it, clears the holder's reference and sets the play button's icon again.
 */
package net.zaldavik.android.msg.ui;

import android.util.Log;
import androidx.core.content.ContextCompat;

import net.zaldavik.android.messages.MessageHolders;
import net.zaldavik.android.monitor.util.LogWriter;

class MessengerConversationActivityNew$14 implements Runnable {
    public final MessengerConversationActivityNew conversationActivity;
    public final MessageHolders.BaseMessageViewHolder messageHolder;

    public MessengerConversationActivityNew$14(MessengerConversationActivityNew messengerConversationActivityNew, MessageHolders.BaseMessageViewHolder baseMessageViewHolder) {
        this.conversationActivity = messengerConversationActivityNew;
        this.messageHolder = baseMessageViewHolder;
    }

    @Override
    public final void run() {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "currentDuration stop");
        }
        this.messageHolder.seekBar.setProgress(0);
        // Stop is called only while playing, but release always follows.
        if (this.messageHolder.mediaPlayer.isPlaying()) {
            this.messageHolder.mediaPlayer.stop();
        }
        this.messageHolder.mediaPlayer.release();
        // A null player marks the row as idle; the seek bar listener checks for null and then
        // skips seeking.
        this.messageHolder.mediaPlayer = null;
        // The drawable is loaded through the activity's stored context field.
        this.messageHolder.playButton.setImageDrawable(ContextCompat.getDrawable(this.conversationActivity.activity, 2131231107));
    }
}
