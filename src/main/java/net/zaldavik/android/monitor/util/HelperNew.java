package net.zaldavik.android.monitor.util;

import android.app.Activity;
import android.content.Intent;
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
        return net.zaldavik.android.msg.Helper.getContactPhoneNumbers(contactUri, activity);
    }
}
