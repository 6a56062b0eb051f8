package net.zaldavik.android;

import android.content.DialogInterface;

class ChangeFamilyPasswordActivity$ChangePasswordRequest$1 implements DialogInterface.OnClickListener {
    public final ChangeFamilyPasswordActivity.ChangePasswordRequest request;

    public ChangeFamilyPasswordActivity$ChangePasswordRequest$1(ChangeFamilyPasswordActivity.ChangePasswordRequest changePasswordRequest) {
        this.request = changePasswordRequest;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.request.activity.finish();
    }
}
