package net.zaldavik.android.monitor.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The concrete Helper that Helper.getInstance hands out: the contact pick behind the contact
 * setting of the settings screens.
 */
public class HelperNew extends Helper {

    /**
     * Opens the system contact picker. The picked contact comes back to the activity's
     * onActivityResult with request code 3.
     */
    @Override
    public Intent createStartIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(intent, 3);
        return intent;
    }

    /**
     * Phone numbers of the picked contact, comma separated in provider order; "" when the contact
     * has none or cannot be read.
     */
    @Override
    public String getFileFromUri(Uri contactUri, Activity activity) {
        StringBuilder numbers = new StringBuilder();
        Cursor contactCursor = null;
        Cursor phoneCursor = null;
        try {
            contactCursor = activity.getContentResolver().query(contactUri,
                    new String[]{ContactsContract.Contacts._ID}, null, null, null);
            if (contactCursor != null && contactCursor.moveToFirst()) {
                String contactId = contactCursor.getString(0);
                phoneCursor = activity.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactId}, null);
                if (phoneCursor != null && phoneCursor.moveToFirst()) {
                    do {
                        if (numbers.length() > 0) {
                            numbers.append(",");
                        }
                        numbers.append(phoneCursor.getString(0));
                    } while (phoneCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
        if (LogWriter.isLoggable(3)) {
            LogWriter.log(3, "contact numbers : " + numbers);
        }
        return numbers.toString();
    }
}
