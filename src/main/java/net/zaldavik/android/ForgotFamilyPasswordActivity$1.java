package net.zaldavik.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;

class ForgotFamilyPasswordActivity$1
        implements View.OnClickListener {
    public final ForgotFamilyPasswordActivity activity;

    public ForgotFamilyPasswordActivity$1(ForgotFamilyPasswordActivity paramForgotFamilyPasswordActivity) {
        this.activity = paramForgotFamilyPasswordActivity;
    }

    @Override
    public final void onClick(View paramView) {
        String email = this.activity.emailField.getText().toString();
        Config.setString("resetemailid", email);
        if (email.equals("")) {
            Helper.showSnackbar(this.activity.container, FamilyContant.appContext.getResources().getString(2131952367));
        } else if (email.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
            NetworkInfo networkInfo = ((ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // A connecting network counts as available.
            boolean isNetworkAvailable = networkInfo != null && networkInfo.isConnectedOrConnecting();
            if (isNetworkAvailable) {
                this.activity.new ResetPasswordRequest().execute();
                // The field is cleared only after the request starts. On the offline path the text
                // is kept.
                this.activity.emailField.setText("");
            } else {
                Helper.showSettingsDialog(this.activity);
            }
        } else {
            Helper.showSnackbar(this.activity.container, FamilyContant.appContext.getResources().getString(2131952527));
        }
    }
}
