package net.zaldavik.android.messages;

/**
 * A message row of the chat list (MessagesListAdapter). msg.SMSData is the one implementation.
 */
public interface IMessage {

    /**
     * The message's store id; getMessagePosition matches rows by it.
     */
    long getId();

    /**
     * The message text; the conversation search matches against it.
     */
    String getText();
}
