/*
 * Confirm handler for the emergency help-message dialog. Non-empty input becomes the preference
 * text and summary, is also saved under "key_panic_button", and is logged as a "Help_Msg_Edited"
 * analytics event before the dialog closes. Empty input keeps the dialog open and marks the field
 * with an error and a red outline.
 */
package net.zaldavik.android.custom.preference;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import net.zaldavik.android.AnalyticsHelper;
import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.R;
import net.zaldavik.android.monitor.core.FamilyContant;

class HelpConfirmListener implements View.OnClickListener {
    public final HelpEditTextPreference preference;
    public final EditText editTextId;
    public final TextInputLayout textInputLayout;

    public HelpConfirmListener(HelpEditTextPreference preference, EditText editTextId, TextInputLayout textInputLayout) {
        this.preference = preference;
        this.editTextId = editTextId;
        this.textInputLayout = textInputLayout;
    }

    @Override
    public final void onClick(View view) {
        String text = editTextId.getText().toString();
        // isEmpty checks length only, so whitespace-only input is accepted and saved.
        if (!text.isEmpty()) {
            preference.setText(text);
            // preference.persistString(text) is protected; setText(text) above already persisted it
            preference.setSummary(text);
            // preference.notifyChanged() is protected; setText/setSummary above already notify
            // The same text is stored under key_panic_button and sent as the emergency_msg
            // analytics parameter.
            ChildSettingPreference.putStringPref(FamilyContant.appContext, "key_panic_button", text);
            Bundle bundle = new Bundle();
            bundle.putString("emergency_msg", text);
            // Relies on ChildSettingPreference.activity being set when the dialog is used.
            AnalyticsHelper.logEvent2(ChildSettingPreference.activity, "Help_Msg_Edited", bundle);
            preference.helpDialog.dismiss();
        } else {
            // Nothing here clears this error; it stays until the dialog is closed by a later valid
            // confirm or by cancel.
            textInputLayout.setError("Empty field");
            textInputLayout.setBoxStrokeColor(ContextCompat.getColor(FamilyContant.appContext, R.color.red));
        }
    }
}
