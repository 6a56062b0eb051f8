package net.zaldavik.android;

import android.content.DialogInterface;

class JoinFamilyByCodeActivityNew$1 implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // "No" only closes the dialog, and the entered digits stay in place.
        dialog.cancel();
    }
}
