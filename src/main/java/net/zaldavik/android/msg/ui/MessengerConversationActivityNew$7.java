/*
 * Click listener whose onClick body is empty, so clicks on its view do nothing.
 */
package net.zaldavik.android.msg.ui;

import android.view.View;

class MessengerConversationActivityNew$7 implements View.OnClickListener {
    MessengerConversationActivityNew$7() {
    }

    @Override
    public final void onClick(View view) {
    }
}
