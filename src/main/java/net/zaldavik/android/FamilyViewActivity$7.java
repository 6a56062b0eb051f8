/*
 * A click listener for a control shown with an AlertDialog. It opens GeofenceGridActivity, then
 * dismisses the dialog only when Helper.isActivityGone is false, a dialog was passed in, and it is
 * still showing.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import net.zaldavik.android.monitor.util.Helper;

class FamilyViewActivity$7
        implements View.OnClickListener {
    public final FamilyViewActivity activity;
    public final AlertDialog dialog;

    public FamilyViewActivity$7(FamilyViewActivity familyviewactivity, AlertDialog alertdialog) {
        this.activity = familyviewactivity;
        this.dialog = alertdialog;
    }

    @Override
    public final void onClick(View paramView) {
        this.activity.startActivity(new Intent(this.activity, GeofenceGridActivity.class));
        // The launch comes first, so the new screen opens even when the dismissal is skipped.
        if ((!Helper.isActivityGone(this.activity)) && (this.dialog != null) && (this.dialog.isShowing())) {
            this.dialog.dismiss();
        }
    }
}
