/*
 * Positive-button handler for removing a family member. It checks connectivity, then starts the
 * activity's sendDeleteMemberRequest task for the member. Removing someone other than the current
 * user outside admin mode needs a non-empty password from the dialog input, which is saved to
 * Config under "adminpassword" before the task starts. An empty entry only cancels the dialog, and
 * without a connection the settings dialog appears instead.
 */
package net.zaldavik.android;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.Connectivity;

class FamilyViewActivity$26 implements DialogInterface.OnClickListener {
   public final FamilyViewActivity activity;
   public final EditText passwordInput;
   public final String memberName;
   public final String memberUuid;

   public FamilyViewActivity$26(FamilyViewActivity activity, String memberUuid, EditText passwordInput, String memberName) {
      this.activity = activity;
      this.memberUuid = memberUuid;
      this.passwordInput = passwordInput;
      this.memberName = memberName;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // When CallService.connectivityListener is null, no request is sent and no dialog is shown.
      if(CallService.connectivityListener == null) {
         String tag = FamilyContant.tag;
      } else if(Connectivity.isConnected(this.activity)) {
         // removing another member needs the admin password unless admin mode is on
         if(!this.memberUuid.equals(Config.getString2("uuidFP")) && !CommonSettingsActivity.isAdminMode()) {
            String password = this.passwordInput.getText().toString();
            if(LogWriter.isLoggable(Log.DEBUG)) {
               // The entered password is kept out of the debug log.
               LogWriter.log(Log.DEBUG, "passwordToDelete :: [hidden]");
            }

            if(!TextUtils.isEmpty(password)) {
               // The password is stored in Config before the task is created and executed.
               Config.setString("adminpassword", password);
               Void[] params = new Void[0];
               // sendDeleteMemberRequest is an inner class of the activity, built with the member
               // uuid and name and run with an empty Void array.
               this.activity.new sendDeleteMemberRequest(this.memberUuid, this.memberName).execute(params);
            } else {
               dialog.cancel();
            }
         } else {
            // The current user's own uuid, or admin mode, skips the password step.
            Void[] params = new Void[0];
            this.activity.new sendDeleteMemberRequest(this.memberUuid, this.memberName).execute(params);
         }
      } else {
         Helper.showSettingsDialog(this.activity);
      }

   }
}
