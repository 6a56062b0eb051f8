/*
 * Dialog button listener that only cancels the dialog it belongs to.
 */
package net.zaldavik.android;

import android.content.DialogInterface;

class FamilyViewActivity$18 implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
   }
}
