/*
 * An EditTextPreference that replaces the built-in dialog with a custom layout for the emergency
 * help message. onClick inflates the layout, prefills the field with the current text and attaches
 * the cancel and confirm listeners. It then creates and shows the dialog, storing it in
 * helpDialog, through which both listeners close it.
 */
package net.zaldavik.android.custom.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import net.zaldavik.android.R;

public class HelpEditTextPreference extends EditTextPreference {
    /**
     * Set only in onClick; the listeners dismiss through this field, so they depend on onClick
     * having created it.
     */
    public AlertDialog helpDialog;

    public HelpEditTextPreference(Context context) {
        super(context,null);
    }

    public HelpEditTextPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public final void onClick() {
        Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the view is handed to the dialog through setView rather
        // than attached here.
        final View layout = inflater.inflate(R.layout.custom_edit_text_dialog, null);
        ImageView imageViewId = layout.findViewById(R.id.imageViewId);
        TextView textViewId = layout.findViewById(R.id.textViewId);
        TextInputLayout textInputLayout = layout.findViewById(R.id.textInputLayout);
        EditText editTextId = layout.findViewById(R.id.editTextId);
        Button buttonCancel = layout.findViewById(R.id.buttonCancel);
        Button buttonConfirm = layout.findViewById(R.id.buttonConfirm);

        imageViewId.setImageResource(R.drawable.ic_baseline_emergency_24);
        textViewId.setText(R.string.emergency_help_help);

        // Prefilled with the stored text, so confirming without editing saves the same message
        // again.
        editTextId.setText(getText());

        buttonCancel.setOnClickListener(new HelpCancelListener(this));

        // The confirm listener keeps the field and its layout to read the input and to show the
        // empty-field error.
        buttonConfirm.setOnClickListener(new HelpConfirmListener(this, editTextId, textInputLayout));

        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context);
        materialAlertDialogBuilder.setView(layout);
        helpDialog = materialAlertDialogBuilder.create();
        helpDialog.show();
    }
}
