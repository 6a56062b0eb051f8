/*
 * Handles the dialog button that cancels the dialog, opens the create-or-join family screen and
 * finishes the host activity.
 */
package net.zaldavik.android.fragments;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import net.zaldavik.android.CreateJoinFamilyActivityNew;

class HomeFragment$24 implements View.OnClickListener {
    public final HomeFragment fragment;
    public final AlertDialog dialog;

    public HomeFragment$24(final HomeFragment fragment, final AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        this.dialog.cancel();
        this.fragment.startActivity(new Intent(this.fragment.activity, CreateJoinFamilyActivityNew.class));
        // Finishing the activity removes it from the back stack, so pressing Back on the new
        // screen does not return here.
        this.fragment.activity.finish();
    }
}
