package net.zaldavik.android;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;

/**
 * Handler for the speed limit button. In admin mode it opens admin settings directly; otherwise it
 * first prompts for the admin password.
 */
class SpeedAlertHistoryFragment$2 implements View.OnClickListener {
    public final SpeedAlertHistoryFragment fragment;

    public SpeedAlertHistoryFragment$2(SpeedAlertHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View arg0) {
        boolean adminMode = CommonSettingsActivity.isAdminMode();
        if (adminMode) {
            Intent intent = new Intent(this.fragment.activity, MembersListMultipurposeActivity.class);
            intent.putExtra(FamilyContant.tag, "AdminSettings");
            fragment.startActivity(intent);
        } else {
                 LayoutInflater li = LayoutInflater.from(this.fragment.activity);
                 View promptsView = li.inflate(R.layout.promptdialog, null);
                 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.fragment.activity);
                 alertDialogBuilder.setTitle(R.string.admin_mode);
                 // The hint text is followed by the stored emailid setting.
                 alertDialogBuilder.setMessage(this.fragment.getResources().getString(R.string.alert_enter_password_hint) + " : "
                         + Config.getString2("emailid"));
                 alertDialogBuilder.setView(promptsView);
                 final EditText passwordInput = (EditText) promptsView.findViewById(R.id.password);
                 passwordInput.setSingleLine(true);
                 passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                 // Because the dialog is not cancelable, back and outside touches are ignored.
                 // Only OK, which starts verification, or Cancel closes it.
                 alertDialogBuilder
                         .setCancelable(false)
                         .setIcon(R.drawable.dialog_alert_red)
                         .setPositiveButton(fragment.getResources().getString(R.string.ok),
                                 new SpeedAlertHistoryFragment$6(fragment, passwordInput))
                         .setNegativeButton(fragment.getResources().getString(R.string.cancel), new SpeedAlertHistoryFragment$5());
                 // create alert dialog
                 AlertDialog alertDialog = alertDialogBuilder.create();
                 // show it
                 alertDialog.show();
             }
    }
}
