/*
 * A ListPreference that shows its own font-size dialog in place of the built-in one. onClick
 * inflates the dialog, fills the list with a FontSizeAdapter and finds the row of the saved size.
 * It then wires the cancel and confirm listeners and shows the dialog. Those helpers share state
 * through the public fields fontSizeDialog, clickedPosition and defaultIndex. resolveFontSize maps
 * a numeric size to its label through the parallel resource arrays font_size and font_size_label.
 */
package net.zaldavik.android.custom.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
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
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.LogWriter;

public class FontSizeListPreference extends ListPreference {
    /**
     * Assigned only by onClick; the cancel and confirm listeners dismiss through it, so they rely
     * on onClick having run first.
     */
    public AlertDialog fontSizeDialog;
    /**
     * -2 means no new row has been chosen in the open dialog; otherwise it holds the tapped row
     * index.
     */
    public int clickedPosition = -2;
    /**
     * Row whose entry value equals the saved size, or -1 when none matches or after the user taps
     * a different row.
     */
    public int defaultIndex;

    /**
     * Base adapter that only sets the row label and blanks the radio text; FontSizeAdapter
     * overrides getView to add check state and click handling.
     */
    public class CustomAdapter extends ArrayAdapter<CharSequence> {
        public final Context context;

        public CustomAdapter(Context ctx, List<CharSequence> objects) {
            super(ctx, R.layout.radio_layout, objects);
            context = ctx;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.radio_layout, parent, false);
            }
            TextView label = row.findViewById(R.id.row_txt);
            label.setText(getItem(position));
            MaterialRadioButton radioButton = row.findViewById(R.id.row_radio_btn);
            radioButton.setText("");
            return row;
        }
    }

    public FontSizeListPreference(Context context) {
        super(context,null);
    }

    public FontSizeListPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Example: if font_size holds "12","16","20" and labels hold three names, fontSize 16 returns
     * the second label. A size not in font_size, or an index past the label array, falls back to
     * the first label, so font_size_label must not be empty.
     */
    public static String resolveFontSize(FontSizeListPreference preference, int fontSize) {
        String[] array_font_size = FamilyContant.appContext.getResources().getStringArray(R.array.font_size);
        int iSelectedFontSize_l = 0;
        // contains guards indexOf, which would otherwise return -1 for a size that is not listed.
        if(Arrays.asList(array_font_size).contains(String.valueOf(fontSize)))
            iSelectedFontSize_l = Arrays.asList(array_font_size).indexOf(String.valueOf(fontSize));
        String[] font_size_label = FamilyContant.appContext.getResources().getStringArray(R.array.font_size_label);
        int iFontLabelSize_l = 0;
        // Keeps the index inside font_size_label when the two arrays differ in length.
        if(iSelectedFontSize_l >= 0 && iSelectedFontSize_l < font_size_label.length)
            iFontLabelSize_l = iSelectedFontSize_l;
        String strFontsize_l = font_size_label[iFontLabelSize_l];
        if(LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG, "Font :: strFontsize : "+strFontsize_l);
        }
        return strFontsize_l;
    }

    @Override
    public final void onClick() {
        Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.custom_alert_dialog, null);
        ImageView imageViewId = layout.findViewById(R.id.imageViewId);
        TextView textViewId = layout.findViewById(R.id.textViewId);
        ListView listViewId = layout.findViewById(R.id.listViewId);
        Button buttonCancel = layout.findViewById(R.id.buttonCancel);
        Button buttonConfirm = layout.findViewById(R.id.buttonConfirm);

        imageViewId.setImageResource(R.drawable.ic_baseline_format_size_24);
        textViewId.setText(R.string.pref_font_size_title);

        // getView reads defaultIndex and clickedPosition when rows are bound, after this method
        // sets them below, so creating the adapter first is harmless.
        listViewId.setAdapter(new FontSizeAdapter(this, context, Arrays.asList(getEntries())));
        // The saved size defaults to 16 when nothing is stored under "key_font_size".
        int selected_font_size = ChildSettingPreference.getIntPref(FamilyContant.appContext, 16, "key_font_size");
        defaultIndex = -1;
        // Reset so a tap from an earlier dialog session does not carry into this one.
        clickedPosition = -2;
        // First entry whose integer value equals the saved size wins; defaultIndex stays -1 if
        // none does, leaving no row checked.
        for (int i = 0; i < getEntryValues().length; i++) {
            if (Integer.parseInt(String.valueOf(getEntryValues()[i])) == selected_font_size) {
                defaultIndex = i;
                break;
            }
        }

        buttonCancel.setOnClickListener(new FontSizeCancelListener(this));
        // The confirm listener keeps this entryValues array to turn the chosen row back into a
        // size.
        buttonConfirm.setOnClickListener(new FontSizeConfirmListener(this, getEntryValues()));

        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context);
        materialAlertDialogBuilder.setView(layout);
        fontSizeDialog = materialAlertDialogBuilder.create();
        fontSizeDialog.show();
    }
}
