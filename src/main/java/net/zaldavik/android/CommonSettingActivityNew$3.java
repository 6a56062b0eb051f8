package net.zaldavik.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.util.Connectivity;

/**
 * Confirm button of the password prompt.
 */
class CommonSettingActivityNew$3 implements View.OnClickListener {
    public final CommonSettingActivityNew settingActivity;
    public final EditText passwordET;
    public final AlertDialog builder;
    public final TextInputLayout inputLayout ;

    public CommonSettingActivityNew$3( CommonSettingActivityNew settingActivity2, EditText editText, AlertDialog alertDialog, TextInputLayout textInputLayout) {
        settingActivity = settingActivity2;
        passwordET = editText;
        builder = alertDialog;
        inputLayout=textInputLayout;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm =
        (InputMethodManager) settingActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before any dialog changes so it does not stay on screen.
        imm.hideSoftInputFromWindow(passwordET.getWindowToken(), 0);
        String password = passwordET.getText().toString();
        // An empty password leaves the prompt open with an error on the input. A non-empty one is
        // saved before validation starts.
        if (!TextUtils.isEmpty(password)) {
            Config.setString("adminpassword", password);
            // With no connectivity listener, neither the validation nor the settings dialog runs,
            // but the prompt still closes.
            if (CallService.connectivityListener != null) {
                if (Connectivity.isConnected(settingActivity)) {
                    settingActivity.new ValidatePasswordRequest().execute();
                } else {
                    Helper.showSettingsDialog(settingActivity);
                }
            }
            builder.dismiss();
        } else {
            String errorText = settingActivity.getString(R.string.null_password);
            inputLayout.setError(errorText);
            inputLayout.setBoxStrokeColor(ContextCompat.getColor(settingActivity, R.color.errorColor));
        }
    }
}
