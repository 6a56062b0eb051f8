/*
 * Submit handler of the password-style delete confirmation dialog. It checks connectivity first.
 * Outside admin mode it then requires a non-empty password, stores it in Config and starts the
 * activity's GeofenceDeleteRequest. In admin mode the request starts without reading the field.
 */
package net.zaldavik.android;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import net.zaldavik.android.monitor.ZaldavikStartup;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.monitor.core.CallService;

class DeleteConfirmClickListener implements View.OnClickListener {

    private final GeofenceGridActivityNew activity;
    private final AlertDialog dialog;
    private final EditText passwordInput;
    private final TextInputLayout inputLayout;

    public DeleteConfirmClickListener(GeofenceGridActivityNew activity, EditText passwordInput, AlertDialog dialog, TextInputLayout inputLayout) {
        this.activity = activity;
        this.passwordInput = passwordInput;
        this.inputLayout = inputLayout;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // With no connectivity listener the click is ignored and the dialog stays open.
        if (CallService.connectivityListener != null) {
            //check if there is any connection
            if (Connectivity.isConnected(activity)) {
                if ((! ChildSettingPreference.isAdminMode())) {
                    String passwordToDelete = passwordInput.getText().toString();

                    // An empty field keeps the dialog open and marks the input layout with an
                    // error message and a red border instead.
                    if (!TextUtils.isEmpty(passwordToDelete)) {
                        // The password is saved before execute(), so it is already stored when the
                        // request's background authorization runs.
                        Config.setString("adminpassword", passwordToDelete);
                        activity.new GeofenceDeleteRequest().execute();
                        dialog.dismiss();
                    } else {
                        String pass_err_msg = activity.getResources().getString(R.string.present_password_validate_message);
                        inputLayout.setError(pass_err_msg);
                        //To set the Color of the input layout i.e border color
                        inputLayout.setBoxStrokeColor(ContextCompat.getColor(activity, R.color.red));
                    }
                } else {
                    activity.new GeofenceDeleteRequest().execute();
                    dialog.dismiss();
                }
            } else {
                // Offline, the settings dialog replaces the request and the confirmation is
                // closed.
                Helper.showSettingsDialog(activity);
                dialog.dismiss();
            }
        }
    }

}
