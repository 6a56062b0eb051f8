/*
 * Send button listener. It builds an outgoing SMSData from the trimmed input and stores it, then
 * shows it in the list. For the special conversation "TiQuery" it sends the message as feedback
 * through SendFeedback; for any other conversation it sends it through AsyncSendSMS. The input is
 * cleared only when the message has been queued.
 */
package net.zaldavik.android.msg.ui;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;

class MessengerConversationActivityNew$5 implements View.OnClickListener {
    public final MessengerConversationActivityNew conversationActivity;

    public MessengerConversationActivityNew$5(MessengerConversationActivityNew messengerConversationActivityNew) {
        this.conversationActivity = messengerConversationActivityNew;
    }

    @Override
    public final void onClick(View view) {
        if (!TextUtils.isEmpty(this.conversationActivity.messageInput.getText().toString()) && !TextUtils.isEmpty(this.conversationActivity.messageInput.getText().toString())) {
            String trim = this.conversationActivity.messageInput.getText().toString().trim();
            // Whitespace-only input passes the first check but trims to empty, so it returns here
            // and leaves the input as it is.
            if (TextUtils.isEmpty(trim)) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.INFO, "tmpSMSText = null");
                }
                return;
            }
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.INFO, "smstext = " + trim + " length = " + trim.length());
            }
            long currentTimeMillis = System.currentTimeMillis();
            SMSData sMSData = new SMSData(currentTimeMillis, trim, 1);
            sMSData.status = this.conversationActivity.transportType;
            String str = MessengerConversationActivityNew.conversationNumber;
            sMSData.contact = str;
            if (str.equalsIgnoreCase(this.conversationActivity.familyId)) {
                sMSData.attachment = "all";
            }
            // This check comes after the familyId match, so for "TiQuery" the attachment always
            // ends as "feedback".
            if (MessengerConversationActivityNew.conversationNumber.equals("TiQuery")) {
                sMSData.attachment = "feedback";
            }
            sMSData.type = 3;
            if (MessengerConversationActivityNew.conversationNumber.equals("TiQuery")) {
                // Feedback must be 15 to 1000 characters after trimming; e.g. 14 or 1001 shows a
                // toast and returns before anything is stored, keeping the text for editing.
                if (trim.length() < 15) {
                    Toast.makeText(this.conversationActivity.activity, 2131951945, 1).show();
                    return;
                } else if (trim.length() > 1000) {
                    Toast.makeText(this.conversationActivity.activity, 2131951944, 1).show();
                    return;
                }
            }
            // Storing before adding to the adapter gives the shown message its database id.
            sMSData.messageId = SmsBroadcastReceiver.addMessageInDatabase(sMSData);
            this.conversationActivity.adapter.addMessage(sMSData);
            if (MessengerConversationActivityNew.conversationNumber.equals("TiQuery")) {
                this.conversationActivity.new SendFeedback(sMSData).execute(new Void[0]);
            } else {
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "android_im_button :: mNumber : " + MessengerConversationActivityNew.conversationNumber + ", type : " + sMSData.type);
                }
                this.conversationActivity.new AsyncSendSMS(sMSData).execute();
            }
            this.conversationActivity.messageInput.setText("");
            // The empty view is refreshed because the list may have just gained its first message.
            this.conversationActivity.updateEmptyView();
        }
    }
}
