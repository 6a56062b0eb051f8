/*
 * Builds, shows and returns a Material alert dialog whose inflated content view carries the given
 * message; touches outside do not dismiss it, so callers keep the returned dialog to dismiss it
 * themselves.
 */
package net.zaldavik.android.material;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class CustomProgressDialog {
    
    public static AlertDialog showProgressDialog(Context context, String str) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        View view = LayoutInflater.from(context).inflate(2131558496, null);
        builder.setView(view);
        // The text view is looked up inside the inflated view, so that layout must contain this id
        // or setText fails.
        TextView tv = (TextView) view.findViewById(2131362949);
        tv.setText(str);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        return alertDialog;
    }
    
}
