/*
 * Button listener that dismisses its dialog. FamilyViewActivity$4 attaches it to the intro
 * dialog's button after the navigation drawer closes.
 */
package net.zaldavik.android;

import android.app.Dialog;
import android.view.View;

import net.zaldavik.android.monitor.util.Helper;

class FamilyViewActivity$24 implements View.OnClickListener {
   public final FamilyViewActivity activity;
   public final Dialog dialog;

   public FamilyViewActivity$24(FamilyViewActivity activity, Dialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      // Dismissal is skipped when the activity is gone, when the dialog is null, or when the
      // dialog is already closed.
      if(!Helper.isActivityGone(this.activity) && this.dialog != null && this.dialog.isShowing()) {
         this.dialog.dismiss();
      }

   }
}
