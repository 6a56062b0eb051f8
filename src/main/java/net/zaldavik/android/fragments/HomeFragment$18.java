/*
 * Handles the confirm button of the remove-member dialog. It acts only when
 * CallService.connectivityListener is set; when offline it shows the settings dialog instead. If
 * memberId equals the Config value "uuidFP", or admin mode is on, the delete request starts at
 * once. Otherwise the typed password must be non-empty; it is saved to Config under
 * "adminpassword" and the same request starts.
 */
package net.zaldavik.android.fragments;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.Connectivity;

class HomeFragment$18 implements View.OnClickListener {
    public final HomeFragment fragment;
    public final String memberId;
    public final EditText passwordField;
    public final String familyId;
    public final TextInputLayout passwordLayout;
    public final AlertDialog dialog;

    public HomeFragment$18(final HomeFragment fragment, final String memberId, final EditText passwordField, final String familyId, final TextInputLayout passwordLayout, final AlertDialog dialog) {
        this.fragment = fragment;
        this.memberId = memberId;
        this.passwordField = passwordField;
        this.familyId = familyId;
        this.passwordLayout = passwordLayout;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        if (CallService.connectivityListener != null) {
            if (Connectivity.isConnected(this.fragment.activity)) {
                final String memberID = this.memberId;
                // memberId must be non-null here, because equals is called on it.
                if (memberID.equals(Config.getString("uuidFP")) || ChildSettingPreference.isAdminMode()) {
                    this.fragment.new sendDeleteMemberRequest(memberID, this.familyId).execute(new Void[0]);
                } else {
                    final String passwordToDelete = this.passwordField.getText().toString();
                    if (LogWriter.isLoggable(Log.DEBUG)) {
                        LogWriter.log(Log.DEBUG, "passwordToDelete :: [hidden]");
                    }
                    // An empty field sends nothing; instead it sets an error on the input layout
                    // and recolours the layout's box stroke.
                    if (!TextUtils.isEmpty(passwordToDelete)) {
                        // The password is written before the task is built, so it is already in
                        // Config when the request runs.
                        Config.setString("adminpassword", passwordToDelete);
                        this.fragment.new sendDeleteMemberRequest(memberID, this.familyId).execute(new Void[0]);
                    } else {
                        this.passwordLayout.setError(this.fragment.getResources().getString(2131951902));
                        this.passwordLayout.setBoxStrokeColor(ContextCompat.getColor(this.fragment.activity, 2131100873));
                    }
                }
            } else {
                Helper.showSettingsDialog(this.fragment.activity);
            }
        } else {
            final String tag = FamilyContant.tag;
        }
        // Runs after every branch above, so the dialog closes whichever path was taken.
        this.dialog.dismiss();
    }
}
