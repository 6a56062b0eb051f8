/*
 * Dialog fragment that builds a Material alert dialog from its argument bundle, putting an image
 * resource, title and subtitle into an inflated layout. The two public listeners become the button
 * handlers, and they are read only in onCreateDialog, so they must be assigned before the dialog
 * is created.
 */
package net.zaldavik.android.material;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.zaldavik.android.monitor.core.FamilyContant;

public class PasswordChangeDialogFragment extends DialogFragment {

    public DialogInterface.OnClickListener negativeListener;
    public DialogInterface.OnClickListener positiveListener;

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        View view  = requireActivity().getLayoutInflater().inflate(2131558651,null);
        builder.setView(view);

        ImageView imageView = view.findViewById(2131362340);
        // The arguments bundle must have been set with these keys; without one, getArguments()
        // returns null and this line throws.
        imageView.setImageResource(this.getArguments().getInt("arg_image_resource"));
        TextView tv = view.findViewById(2131363008);
        tv.setText(this.getArguments().getString("arg_title"));
        tv = view.findViewById(2131362899);
        tv.setText(this.getArguments().getString("arg_subtitle"));

        // The positive button is always added, even when positiveListener is null.
        builder.setPositiveButton(FamilyContant.appContext.getResources().getString(2131952250), positiveListener);
        // The negative button exists only when a negative listener was set.
        if (this.negativeListener != null)
            builder.setNegativeButton(FamilyContant.appContext.getResources().getString(2131951791), negativeListener);

        return builder.create();
    }

}
