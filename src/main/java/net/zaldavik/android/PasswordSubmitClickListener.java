/*
 * Submit handler of the admin password dialog that gates the place editor. A non-empty password is
 * stored in Config under "adminpassword". When online, SendAuthRequest then runs the authorization
 * call in the background and opens the editor on a 200 result. An empty password leaves the dialog
 * open with an error.
 */
package net.zaldavik.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import net.zaldavik.android.monitor.ZaldavikStartup;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.monitor.core.CallService;

class PasswordSubmitClickListener implements View.OnClickListener {

    private final GeofenceGridActivityNew activity;
    private final EditText passwordInput;
    private final AlertDialog dialog;
    private final TextInputLayout inputLayout;

    PasswordSubmitClickListener(GeofenceGridActivityNew activity, EditText passwordInput, AlertDialog dialog, TextInputLayout inputLayout) {
        this.activity = activity;
        this.passwordInput = passwordInput;
        this.dialog = dialog;
        this.inputLayout = inputLayout;
    }

    @Override
    public void onClick(View v) {
        //hide keyboard
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validation so it does not stay over the screen once the
        // dialog closes.
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        String passwordToDelete = passwordInput.getText().toString();
        if (!TextUtils.isEmpty(passwordToDelete)) {
            Config.setString("adminpassword", passwordToDelete);
            // While CallService.connectivityListener is null, no request and no settings dialog
            // appear, yet the dialog below is still dismissed.
            if (CallService.connectivityListener != null) {
                //check if there is any connection
                if (Connectivity.isConnected(activity)) {
                    activity.new SendAuthRequest().execute();
                } else {
                    Helper.showSettingsDialog(activity);
                }
            }

            // Dismissed for every non-empty password, whether or not a request was started.
            dialog.dismiss();
        } else {
            String passError = activity.getResources().getString(R.string.present_password_validate_message);
            // Empty input keeps the dialog open, showing the error text and a red box stroke.
            inputLayout.setError(passError);
            //To set the Color of the input layout i.e border color
            inputLayout.setBoxStrokeColor(ContextCompat.getColor(activity, R.color.red));
        }

    }

}
