/*
 * Dialog button listener that opens TroubleshootActivity for one member, passing the member's uuid
 * and name as the "member_uuid" and "member_name" extras.
 */
package net.zaldavik.android;

import android.content.DialogInterface;
import android.content.Intent;

class FamilyViewActivity$15 implements DialogInterface.OnClickListener {
   public final FamilyViewActivity activity;
   public final String memberUuid;
   public final String memberName;

   public FamilyViewActivity$15(FamilyViewActivity activity, String memberUuid, String memberName) {
      this.activity = activity;
      this.memberUuid = memberUuid;
      this.memberName = memberName;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The listener only starts the activity and leaves the dialog to close by itself.
      Intent intent = new Intent(this.activity, TroubleshootActivity.class);
      intent.putExtra("member_uuid", this.memberUuid);
      intent.putExtra("member_name", this.memberName);
      this.activity.startActivity(intent);
   }
}
