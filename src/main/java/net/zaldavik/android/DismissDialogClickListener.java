/*
 * View click handler that dismisses the AlertDialog given at construction; the delete-confirmation
 * password dialog uses it for its cancel button.
 */
package net.zaldavik.android;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class DismissDialogClickListener implements View.OnClickListener {

    private final AlertDialog dialog;

    public DismissDialogClickListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

}
