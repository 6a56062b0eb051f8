/*
 * Button listener that finishes the host activity and then cancels the dialog that holds the
 * button.
 */
package net.zaldavik.android;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class FamilyViewActivity$23 implements View.OnClickListener {
   public final FamilyViewActivity activity;
   public final AlertDialog dialog;

   public FamilyViewActivity$23(FamilyViewActivity activity, AlertDialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      // The activity is finished before the dialog is cancelled, and the cancel still runs while
      // the activity is finishing.
      this.activity.finish();
      this.dialog.cancel();
   }
}
