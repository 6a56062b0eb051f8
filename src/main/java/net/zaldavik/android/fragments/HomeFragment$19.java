/*
 * Cancels the dialog it was given; cancel, unlike dismiss, also fires the dialog's cancel
 * listener.
 */
package net.zaldavik.android.fragments;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class HomeFragment$19 implements View.OnClickListener {
    public final AlertDialog dialog;

    public HomeFragment$19(final AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        this.dialog.cancel();
    }
}
