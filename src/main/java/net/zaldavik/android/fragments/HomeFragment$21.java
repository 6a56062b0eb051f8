/*
 * Handles the positive button of the delete dialog in the member detail view. It acts only when
 * CallService.connectivityListener is set. When offline it opens the settings dialog. If
 * isOwnerView is true or admin mode is on, sendDeleteMemberRequestDetail starts at once. Otherwise
 * a non-empty password is required; it is stored in Config under "adminpassword" and the same task
 * then starts.
 */
package net.zaldavik.android.fragments;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.Connectivity;

class HomeFragment$21 implements DialogInterface.OnClickListener {
    public final HomeFragment fragment;
    public final EditText passwordField;

    public HomeFragment$21(final HomeFragment fragment, final EditText passwordField) {
        this.fragment = fragment;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        if (CallService.connectivityListener != null) {
            if (Connectivity.isConnected(this.fragment.activity)) {
                if (this.fragment.isOwnerView || ChildSettingPreference.isAdminMode()) {
                    this.fragment.new sendDeleteMemberRequestDetail().execute(new Void[0]);
                } else {
                    final String passwordToDelete = this.passwordField.getText().toString();
                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "passwordToDelete :: [hidden]");
                    }
                    // An empty password cancels the dialog without sending anything; no field
                    // error is shown here.
                    if (!TextUtils.isEmpty(passwordToDelete)) {
                        // Stored before the task is created, so the value is already in Config
                        // when the request runs.
                        Config.setString("adminpassword", passwordToDelete);
                        this.fragment.new sendDeleteMemberRequestDetail().execute(new Void[0]);
                    } else {
                        dialogInterface.cancel();
                    }
                }
            } else {
                Helper.showSettingsDialog(this.fragment.activity);
            }
        } else {
            final String tag = FamilyContant.tag;
        }
    }
}
