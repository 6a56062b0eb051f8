package net.zaldavik.android;

import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import net.zaldavik.android.monitor.util.Config;

/**
 * Positive button of the location dialog. It opens a password prompt that shows the stored email
 * id.
 */
class CommonSettingActivityNew$1 implements DialogInterface.OnClickListener {
    public final CommonSettingActivityNew settingActivity ;

    public CommonSettingActivityNew$1( CommonSettingActivityNew settingActivity2) {
        settingActivity = settingActivity2;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        final View dialogView = LayoutInflater.from(settingActivity).inflate(R.layout.forgot_password_alertview_layout, null);
        MaterialAlertDialogBuilder subMaterialAlertDialogBuilder = new MaterialAlertDialogBuilder(settingActivity);
        subMaterialAlertDialogBuilder.setView(dialogView);
        final EditText passwordET = (EditText) dialogView.findViewById(R.id.forgot_pswd_et);
        final Button cancelbtn = (Button) dialogView.findViewById(R.id.axa_btn_cancel);
        final Button okbtn = (Button) dialogView.findViewById(R.id.axa_btn_confirm);
        final TextView emailidTV = (TextView) dialogView.findViewById(R.id.member_email_id);
        final TextView titleTV = (TextView) dialogView.findViewById(R.id.axa_title_tv);
        final TextView errorTV = (TextView) dialogView.findViewById(R.id.error_tv);
        final TextInputLayout inputLayout=dialogView.findViewById(R.id.forgot_password_edit_text_ll);
        titleTV.setText(settingActivity.getString(R.string.location_password));
        errorTV.setVisibility(View.VISIBLE);
        emailidTV.setText(Config.getString2("emailid"));
        okbtn.setText(settingActivity.getString(R.string.confirm_text));
        passwordET.setSingleLine(true);
        passwordET.setHint(settingActivity.getString(R.string.pass_hint_text));
        passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // The prompt is not cancelable, so only its confirm and cancel buttons close it.
        final AlertDialog builder = subMaterialAlertDialogBuilder.create();
        builder.setCancelable(false);
        okbtn.setOnClickListener(new CommonSettingActivityNew$3(settingActivity, passwordET, builder,inputLayout));
        cancelbtn.setOnClickListener(new CommonSettingActivityNew$4( builder));
        builder.show();
    }
}
