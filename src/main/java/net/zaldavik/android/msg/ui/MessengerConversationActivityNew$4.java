/*
 * Click listener on the attachment button that toggles the attachment popup. If the popup is open,
 * it closes. Otherwise the popup's isDocked flag decides the placement: a floating popup sits
 * above the input area, and a docked one is pinned to the bottom.
 */
package net.zaldavik.android.msg.ui;

import android.graphics.Rect;
import android.view.View;

import net.zaldavik.android.messages.AttachmentPopup;

class MessengerConversationActivityNew$4 implements View.OnClickListener {
    public final MessengerConversationActivityNew conversationActivity;

    public MessengerConversationActivityNew$4(MessengerConversationActivityNew messengerConversationActivityNew) {
        this.conversationActivity = messengerConversationActivityNew;
    }

    @Override
    public final void onClick(View view) {
        if (this.conversationActivity.attachmentPopup.isShowing()) {
            this.conversationActivity.attachmentPopup.dismiss();
        } else {
            AttachmentPopup popup = this.conversationActivity.attachmentPopup;
            View anchor = popup.anchorView;
            if (!popup.isDocked) {
                // Wrap the content height and place it from the top of the visible frame
                popup.setFocusable(true);
                // The floating popup is as wide as the anchor, less the horizontal margin.
                popup.setWidth(anchor.getWidth() - popup.horizontalMargin);
                popup.setHeight(-2);
                // Measuring with unspecified specs gives the natural height, which the y offset
                // below needs before the popup is shown.
                popup.popupView.measure(0, 0);
                int measuredHeight = popup.popupView.getMeasuredHeight();
                Rect rect = new Rect();
                anchor.getWindowVisibleDisplayFrame(rect);
                // y is the visible frame's bottom minus the popup height, the vertical offset, the
                // input and footer heights and 25 more; e.g. 1800 - 600 - 0 - 120 - 100 - 25 =
                // 955.
                popup.showAtLocation(anchor, 48, 0, rect.bottom - measuredHeight - popup.verticalOffset - popup.inputContainer.getHeight() - popup.footerView.getHeight() - 25);
            } else {
                // Full width with a fixed height, pinned to the bottom
                popup.setFocusable(false);
                int dockedHeight = popup.dockedHeight;
                popup.setWidth(-1);
                popup.setHeight(dockedHeight);
                popup.showAtLocation(anchor, 80, 0, 0);
            }
        }
    }
}
