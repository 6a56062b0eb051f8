package net.zaldavik.android.msg;

/**
 * A stored entry of a conversation (a row of the USERENTRY table, see
 * core.DatabaseInterface.findUserByNumber/updateUserEntry): the conversation number (member uuid
 * or family id), the contact's name, email and phone, and the unsent draft text.
 */
public class UserEntryListView {

    public String number;
    public String name;
    public String email;
    public String phone;
    public String draftText;
}
