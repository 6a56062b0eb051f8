package net.zaldavik.android;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.util.Connectivity;

/**
 * OK button of the admin password prompt.
 */
class SpeedAlertHistoryFragment$6 implements DialogInterface.OnClickListener {
    public final SpeedAlertHistoryFragment fragment;
    public final EditText passwordInput;

    public SpeedAlertHistoryFragment$6(SpeedAlertHistoryFragment fragment, EditText passwordInput) {
        this.fragment = fragment;
        this.passwordInput = passwordInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        InputMethodManager imm = (InputMethodManager) this.fragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.passwordInput.getWindowToken(), 0);
        String password = this.passwordInput.getText().toString();
        // Empty input is ignored. Otherwise the password is stored in Config before the request
        // starts, and nothing is passed to the task directly.
        if (!TextUtils.isEmpty(password)) {
            Config.setString("adminpassword", password);
            // Nothing happens while CallService.connectivityListener is null. When offline, the
            // settings dialog is shown instead of sending.
            if (CallService.connectivityListener != null) {
                if (Connectivity.isConnected(this.fragment.activity)) {
                    this.fragment.new sendAuthRequest().execute();
                } else {
                    Helper.showSettingsDialog(this.fragment.activity);
                }
            }
        }
    }
}
