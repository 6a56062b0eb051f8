package net.zaldavik.android;

import android.content.DialogInterface;

class JoinFamilyByCodeActivity$1 implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // "No" only closes the dialog, and the typed code stays in the field.
        dialog.cancel();
    }
}
