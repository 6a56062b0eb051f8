/*
 * Glide target that receives a loaded bitmap, scales it to a fixed square and sets it as the
 * action bar icon.
 */
package net.zaldavik.android.msg.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

class MessengerConversationActivityNew$3 extends SimpleTarget<Bitmap> {
    public final MessengerConversationActivityNew conversationActivity;

    public MessengerConversationActivityNew$3(MessengerConversationActivityNew messengerConversationActivityNew) {
        this.conversationActivity = messengerConversationActivityNew;
    }

    @Override
    public final void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        // 36dp square icon for the action bar
        int size = (int) (36 * this.conversationActivity.getResources().getDisplayMetrics().density);
        // The dp size is multiplied by screen density and truncated; e.g. density 2.75 gives 99
        // px. Aspect ratio is not kept, so a non-square image is stretched, and false turns off
        // filtering.
        Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.conversationActivity.resource, createScaledBitmap);
        this.conversationActivity.getSupportActionBar().setIcon(bitmapDrawable);
    }
}
