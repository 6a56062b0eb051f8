package net.zaldavik.android;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.util.Connectivity;

class GeofencePlaceOverviewActivity$5 implements DialogInterface.OnClickListener {
    public final GeofencePlaceOverviewActivity activity;
    public final EditText passwordField;
    public final int requestType;

    public GeofencePlaceOverviewActivity$5(GeofencePlaceOverviewActivity geofencePlaceOverviewActivity, EditText editText, int i) {
        this.activity = geofencePlaceOverviewActivity;
        this.passwordField = editText;
        this.requestType = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(final DialogInterface dialog, final int which) {
        ((InputMethodManager) activity.getSystemService("input_method")).hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        // The keyboard is hidden before the text is read. An empty entry closes the dialog with
        // nothing stored or sent.
        String pass = passwordField.getText().toString();
        if (!TextUtils.isEmpty(pass)) {
            // The password is saved in Config before the auth request starts and stays saved
            // whatever the result.
            Config.setString("adminpassword", pass);
            // With no connectivity listener, the tap ends here and the password stays stored.
            if (CallService.connectivityListener != null) {
                if (Connectivity.isConnected(activity)) {
                    activity.new sendAuthRequest(requestType).execute(new Void[0]);
                } else {
                    Helper.showSettingsDialog(activity);
                }
            } else {
                String str = FamilyContant.tag;
            }
        }
    }
}
