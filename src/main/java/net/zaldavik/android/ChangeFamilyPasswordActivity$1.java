package net.zaldavik.android;

import android.content.Intent;
import android.view.View;

class ChangeFamilyPasswordActivity$1 implements View.OnClickListener {
    public final ChangeFamilyPasswordActivity activity;

    public ChangeFamilyPasswordActivity$1(ChangeFamilyPasswordActivity changeFamilyPasswordActivity) {
        this.activity = changeFamilyPasswordActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.startActivity(new Intent(this.activity, (Class<?>) ForgotFamilyPasswordActivity.class));
    }
}
