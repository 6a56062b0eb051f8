/*
 * Handles the confirm button of a dialog whose chosen numbers are collected in a shared list. It
 * writes the contact name and all numbers into the message input. Then, if a name was found, it
 * stores that text as an outgoing message, shows it in the list and sends it in the background.
 */
package net.zaldavik.android.msg.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.Helper;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;

class MessengerConversationActivityNew$10 implements DialogInterface.OnClickListener {
    public final MessengerConversationActivityNew conversationActivity;
    public final ArrayList selectedNumbers;

    public MessengerConversationActivityNew$10(MessengerConversationActivityNew messengerConversationActivityNew, ArrayList arrayList) {
        this.conversationActivity = messengerConversationActivityNew;
        this.selectedNumbers = arrayList;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // An empty selection leaves the input and the database untouched.
        if (this.selectedNumbers.size() > 0) {
            String str = (String) this.selectedNumbers.get(0);
            // Only the first number is used to look up the name, though all of them go into the
            // text.
            String contactName = Helper.getContactName(this.conversationActivity, str);
            // The numbers appear in the list's own format, e.g. "[a, b]" for two entries.
            this.conversationActivity.messageInput.setText("Name : " + contactName + "\nNumber : " + this.selectedNumbers.toString());
            // With no name found, the text stays in the input and nothing is stored or sent.
            if (!TextUtils.isEmpty(contactName)) {
                String trim = this.conversationActivity.messageInput.getText().toString().trim();
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "smsText = " + trim + " length = " + trim.length());
                }
                long currentTimeMillis = System.currentTimeMillis();
                SMSData sMSData = new SMSData(currentTimeMillis, trim, 1);
                sMSData.status = this.conversationActivity.transportType;
                String str2 = MessengerConversationActivityNew.conversationNumber;
                sMSData.contact = str2;
                // A conversation whose number matches familyId, ignoring case, is marked with the
                // attachment "all".
                if (str2.equalsIgnoreCase(this.conversationActivity.familyId)) {
                    sMSData.attachment = "all";
                }
                sMSData.type = 3;
                // The message is stored first, so that it carries its database id into the adapter
                // and the send task.
                sMSData.messageId = SmsBroadcastReceiver.addMessageInDatabase(sMSData);
                // The list is only updated while the screen is alive, but the message is still
                // stored and sent either way.
                if (!this.conversationActivity.isDestroyed() && !this.conversationActivity.isFinishing()) {
                    this.conversationActivity.adapter.addMessage(sMSData);
                }
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "android_im_button :: mNumber : " + MessengerConversationActivityNew.conversationNumber + ", type : " + sMSData.type);
                }
                this.conversationActivity.new AsyncSendSMS(sMSData).execute();
                // The input is cleared only after the send task has started.
                this.conversationActivity.messageInput.setText("");
            }
        }
    }
}
