/*
 * Seek bar listener for a voice message row. Progress is in milliseconds, since it is passed
 * straight to seekTo, and is shown as minutes:seconds in the row's time text. When the user lets
 * go of the thumb, a playing player jumps to that position.
 */
package net.zaldavik.android.msg.ui;

import android.widget.SeekBar;

import net.zaldavik.android.messages.MessageHolders;

class MessengerConversationActivityNew$15 implements SeekBar.OnSeekBarChangeListener {
    public final MessengerConversationActivityNew conversationActivity;
    public final MessageHolders.BaseMessageViewHolder messageHolder;

    public MessengerConversationActivityNew$15(MessengerConversationActivityNew messengerConversationActivityNew, MessageHolders.BaseMessageViewHolder baseMessageViewHolder) {
        this.conversationActivity = messengerConversationActivityNew;
        this.messageHolder = baseMessageViewHolder;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        int i2;
        int i3;
        String str = MessengerConversationActivityNew.conversationNumber;
        // Progress is split into whole minutes and leftover seconds; e.g. 125400 gives 125
        // seconds, so 2 minutes and 5 seconds, shown as 02:05.
        if (i > 0) {
            int i4 = i / 1000;
            int i5 = i4 / 60;
            i2 = i5;
            i3 = i4 % 60;
        } else {
            i2 = 0;
            i3 = 0;
        }
        // Zero or negative progress skips formatting and shows 00:00.
        if (i <= 0) {
            this.messageHolder.currentTimeText.setText("00:00");
            return;
        }
        // %02d pads to two digits but sets no upper limit, so 6000000 ms gives 6000 s and shows
        // 100:00.
        this.messageHolder.currentTimeText.setText(String.format("%02d", new Object[]{Integer.valueOf(i2)}) + ":" + String.format("%02d", new Object[]{Integer.valueOf(i3)}));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        String str = MessengerConversationActivityNew.conversationNumber;
        // Seeking needs both a player and active playback; dragging on an idle row only moves the
        // thumb and changes the text.
        if (this.messageHolder.mediaPlayer != null) {
            System.out.println("vHolder.mediaPlayer :: " + this.messageHolder.mediaPlayer.isPlaying());
            if (this.messageHolder.mediaPlayer.isPlaying()) {
                System.out.println("vHolder.mediaPlayer :: sb.getProgress() : " + seekBar.getProgress());
                this.messageHolder.mediaPlayer.seekTo(seekBar.getProgress());
                // The time text follows the new position.
                MessengerConversationActivityNew.updateTimeText(this.messageHolder);
            }
        }
    }
}
