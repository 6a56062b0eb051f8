package net.zaldavik.android;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Cancel button of the password prompt. It closes the prompt without saving anything.
 */
class CommonSettingActivityNew$4 implements View.OnClickListener {
    public final AlertDialog builder;

    public CommonSettingActivityNew$4( AlertDialog alertDialog) {
        builder = alertDialog;
    }

    @Override
    public void onClick(View v) {
               builder.dismiss();
    }
}
