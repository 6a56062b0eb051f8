/*
 * View click handler bound to one AlertDialog that dismisses it; the activity uses it for the
 * password dialog's cancel button.
 */
package net.zaldavik.android;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class CloseDialogClickListener implements View.OnClickListener {

    private final AlertDialog dialog;

    CloseDialogClickListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

}
