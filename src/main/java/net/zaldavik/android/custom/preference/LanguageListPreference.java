/*
 * A ListPreference that shows its own language dialog with flag icons. onClick chooses a flag for
 * the first row from the device language and fills the list with a LanguageAdapter. It takes the
 * saved row index as the default, resets any previous pick, attaches the cancel and confirm
 * listeners and shows the dialog. The adapter and listeners share state through languageDialog,
 * clickedPosition and defaultIndex.
 */
package net.zaldavik.android.custom.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.Arrays;
import java.util.List;

import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.R;

public class LanguageListPreference extends ListPreference {
    /**
     * Assigned only in onClick; the listeners dismiss through it.
     */
    public AlertDialog languageDialog;
    /**
     * Flag for the first list row; recomputed from the device language on each onClick.
     */
    public int defaultFlagIcon = R.drawable.english;
    /**
     * -2 means no new row has been chosen in the open dialog.
     */
    public int clickedPosition = -2;
    /**
     * Saved row index read directly from "key_language_support", or -1 once the user taps another
     * row.
     */
    public int defaultIndex;

    /**
     * Base adapter that sets the label and the flag from flagIcons by position; LanguageAdapter
     * overrides getView to add check state and clicks.
     */
    public class CustomAdapter extends ArrayAdapter<CharSequence> {
        public final Context context;
        public final int[] flagIcons;

        public CustomAdapter(Context ctx, List<CharSequence> objects, int[] flagIcons) {
            super(ctx, R.layout.radio_layout, objects);
            context = ctx;
            this.flagIcons = flagIcons;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.radio_layout, parent, false);
            }
            TextView label = row.findViewById(R.id.row_txt);
            label.setText(getItem(position));
            ImageView imgFlag = row.findViewById(R.id.row_img_flag);
            imgFlag.setVisibility(View.VISIBLE);
            imgFlag.setImageResource(flagIcons[position]);
            final MaterialRadioButton radioButton = row.findViewById(R.id.row_radio_btn);
            radioButton.setText("");
            return row;
        }
    }

    public LanguageListPreference(Context context) {
        super(context,null);
    }

    public LanguageListPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public final void onClick() {
        Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.custom_alert_dialog, null);
        ImageView imageViewId = layout.findViewById(R.id.imageViewId);
        TextView textViewId = layout.findViewById(R.id.textViewId);
        ListView listViewId = layout.findViewById(R.id.listViewId);
        final Button buttonCancel = layout.findViewById(R.id.buttonCancel);
        final Button buttonConfirm = layout.findViewById(R.id.buttonConfirm);

        imageViewId.setImageResource(R.drawable.language_icon);
        textViewId.setText(R.string.languageLbl);

        // Two-letter language code of the device locale; codes not listed below fall through to
        // the english flag.
        String deviceLanguage = context.getResources().getConfiguration().locale.getLanguage();
        switch (deviceLanguage) {
            case "fr":
                defaultFlagIcon = R.drawable.francaise;
                break;

            case "de":
                defaultFlagIcon = R.drawable.deutsch;
                break;

            case "it":
                defaultFlagIcon = R.drawable.italiano;
                break;

            case "ru":
                defaultFlagIcon = R.drawable.russian;
                break;

            case "ko":
                defaultFlagIcon = R.drawable.korean;
                break;

            case "pt":
                defaultFlagIcon = R.drawable.portugal;
                break;

            case "ja":
                defaultFlagIcon = R.drawable.japanese;
                break;

            case "zh":
                defaultFlagIcon = R.drawable.chinese;
                break;

            default:
                defaultFlagIcon = R.drawable.english;
                break;
        }

        // Row order must match getEntries and R.array.languages: row 0 shows the device-language
        // flag, then eleven fixed flags. Example: on a device set to "de", row 0 shows the deutsch
        // flag.
        final int[] flagIcons = {defaultFlagIcon,
                R.drawable.english,
                R.drawable.korean,
                R.drawable.francaise,
                R.drawable.espanol,
                R.drawable.chinese,
                R.drawable.chinese,
                R.drawable.deutsch,
                R.drawable.italiano,
                R.drawable.japanese,
                R.drawable.portugal,
                R.drawable.russian};

        // The same array is passed as flagIcons and flagIds; LanguageAdapter draws from flagIds.
        listViewId.setAdapter(new LanguageAdapter(this, context, Arrays.asList(getEntries()), flagIcons, flagIcons));
        // Defaults to 0 when no language was saved, so the first row starts checked.
        defaultIndex = ChildSettingPreference.getIntPref(context, 0, "key_language_support");
        // Reset so a pick from an earlier dialog session does not reach the confirm listener.
        clickedPosition = -2;

        buttonCancel.setOnClickListener(new LanguageCancelListener(this));

        buttonConfirm.setOnClickListener(new LanguageConfirmListener(this));

        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context);
        materialAlertDialogBuilder.setView(layout);
        languageDialog = materialAlertDialogBuilder.create();
        languageDialog.show();
    }
}
