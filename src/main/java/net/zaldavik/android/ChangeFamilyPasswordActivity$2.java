package net.zaldavik.android;

import android.view.View;
import android.widget.Toast;

import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.util.Connectivity;

class ChangeFamilyPasswordActivity$2 implements View.OnClickListener {
    public final ChangeFamilyPasswordActivity activity;

    public ChangeFamilyPasswordActivity$2(ChangeFamilyPasswordActivity changeFamilyPasswordActivity) {
        this.activity = changeFamilyPasswordActivity;
    }

    @Override
    public final void onClick(View view) {
        String obj = this.activity.oldPasswordField.getText().toString();
        String obj2 = this.activity.newPasswordField.getText().toString();
        String obj3 = this.activity.confirmPasswordField.getText().toString();
        if (obj.equalsIgnoreCase("") || obj2.equalsIgnoreCase("") || obj3.equalsIgnoreCase("")) {
            Toast.makeText(this.activity.getApplicationContext(), this.activity.resources.getString(R.string.allFieldRequired), 1).show();
        } else if (obj2.length() < 6) {
            this.activity.newPasswordField.setError(this.activity.resources.getString(R.string.min_6));
        } else if (obj2.equals(obj)) {
            this.activity.newPasswordField.setError(this.activity.resources.getString(R.string.oldNewPwdShouldNotBeMatch));
        } else if (!obj3.equals(obj2)) {
            this.activity.confirmPasswordField.setError(this.activity.resources.getString(R.string.pwdNDcfrmPwdShouldbeMatch));
        } else {
            this.activity.pendingPassword = this.activity.newPasswordField.getText().toString();
            if (CallService.connectivityListener != null) {
                if (Connectivity.isConnected(this.activity)) {
                    Config.setString("password", obj);
                    Config.setString("newpassword", obj2);
                    this.activity.new ChangePasswordRequest().execute(new Void[0]);
                    this.activity.oldPasswordField.setText("");
                    this.activity.newPasswordField.setText("");
                    this.activity.confirmPasswordField.setText("");
                    return;
                }
                Helper.showSettingsDialog(this.activity);
            } else {
                String unused = FamilyContant.tag;
            }
        }
    }
}
