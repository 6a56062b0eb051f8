/*
 * Click handler for a dialog button that opens JoinFamilyByCodeActivity and then dismisses the
 * dialog that holds the button.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import net.zaldavik.android.monitor.util.Helper;

class FamilyViewActivity$11 implements View.OnClickListener {
   public final FamilyViewActivity activity;
   public final AlertDialog dialog;

   public FamilyViewActivity$11(FamilyViewActivity activity, AlertDialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      this.activity.startActivity(new Intent(this.activity, JoinFamilyByCodeActivity.class));
      // The new activity starts first. The dialog is dismissed only while the host activity is
      // still alive and the dialog is showing, so a finishing host or an already closed dialog is
      // left alone.
      if (!Helper.isActivityGone(this.activity) && this.dialog != null && this.dialog.isShowing()) {
         this.dialog.dismiss();
      }

   }
}
