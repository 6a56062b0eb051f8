/*
 * Closes the given bottom-sheet dialog when the view it is attached to is tapped, and does nothing
 * else.
 */
package net.zaldavik.android.fragments;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

class HomeFragment$28 implements View.OnClickListener {

    public final BottomSheetDialog dialog;

    public HomeFragment$28(BottomSheetDialog dialog) {
        this.dialog = dialog;

    }
    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
