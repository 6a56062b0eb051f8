/*
 * Camera button listener. If camera permission is already held, it calls takePicture at once;
 * otherwise it only requests the permission, and no picture is taken on that tap.
 */
package net.zaldavik.android.msg.ui;

import android.view.View;

import net.zaldavik.android.util.PermissionManager;

class MessengerConversationActivityNew$6 implements View.OnClickListener {
    public final MessengerConversationActivityNew conversationActivity;

    public MessengerConversationActivityNew$6(MessengerConversationActivityNew mcan) {
        conversationActivity = mcan;
    }

    @Override
    public final void onClick(View view) {
        if (PermissionManager.hasCameraPermission(conversationActivity)) {
            conversationActivity.takePicture();
        } else {
            PermissionManager.requestCameraPermission(conversationActivity);
        }
    }
}
