package net.zaldavik.android;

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

class GeofencePlaceOverviewActivityNew$4 implements View.OnClickListener {

    public final GeofencePlaceOverviewActivityNew activity;
    public final AlertDialog alertDialog;
    public final EditText editText;
    public final TextInputLayout passwordLayout;
    public final int requestType;

    public GeofencePlaceOverviewActivityNew$4(GeofencePlaceOverviewActivityNew geofencePlaceOverviewActivityNew, EditText editText, int i, AlertDialog alertDialog, TextInputLayout textInputLayout) {
        this.activity = geofencePlaceOverviewActivityNew;
        this.editText = editText;
        this.requestType = i;
        this.alertDialog = alertDialog;
        this.passwordLayout = textInputLayout;
    }

    @Override
    public final void onClick(View v) {
        ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
        String password = this.editText.getText().toString();
        if (!TextUtils.isEmpty(password)) {
            Config.setString("adminpassword", password);
            if (CallService.connectivityListener != null) {
                if (Connectivity.isConnected(this.activity)) {
                    this.activity.new sendAuthRequest(this.requestType).execute(new Void[0]);
                } else {
                    Helper.showSettingsDialog(this.activity);
                }
            }
            this.alertDialog.dismiss();
            return;
        }
        this.passwordLayout.setError(this.activity.getResources().getString(2131951902));
        this.passwordLayout.setBoxStrokeColor(ContextCompat.getColor(this.activity, 2131100873));
    }
}
