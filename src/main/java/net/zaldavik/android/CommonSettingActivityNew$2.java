package net.zaldavik.android;

import android.content.DialogInterface;

/**
 * Negative button of the location dialog. It only closes that dialog.
 */
class CommonSettingActivityNew$2 implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
