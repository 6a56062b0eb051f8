/*
 * Shows the map speed unit list preference as a custom Material dialog with a ListView. onClick
 * reads the saved row from the int preference "key_speed_unit" (0 when unset) into defaultIndex.
 * The inner CustomAdapter checks that row and records taps in clickedIndex, where -2 means no new
 * pick. Save maps clickedIndex to a string from the speed unit entries array, persists it, shows
 * it as the summary and stores the index back under "key_speed_unit".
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

import androidx.annotation.NonNull;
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
import net.zaldavik.android.monitor.util.Shortcuts;

public class SpeedUnitListPreference extends ListPreference {
    public AlertDialog dialog;
    public int clickedIndex = -2;
    /**
     * The initial 0 is replaced by the stored index each time onClick runs.
     */
    public int defaultIndex = 0 ;
    public SpeedUnitListPreference(Context context) {
        super(context, null);
    }
    public SpeedUnitListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onClick() {


        Context context = getContext();
        View titleView = LayoutInflater.from(context).inflate(R.layout.dialog_cancel_time_out_list, null);
        ImageView icon = titleView.findViewById(R.id.icon);
        TextView title = titleView.findViewById(R.id.title);
        ListView mListView = titleView.findViewById(R.id.list_view);
        Button cancelView = titleView.findViewById(R.id.cancel);
        Button saveView = titleView.findViewById(R.id.save);
        icon.setImageResource(R.drawable.speedometer);
        title.setText(R.string.show_map_speed_unit_title);

        // Initialize CustomAdapter and set to ListView
        CustomAdapter mAdapter = new CustomAdapter(context, Arrays.asList(getEntries()));
        mListView.setAdapter(mAdapter);
        defaultIndex = ChildSettingPreference.getIntPref(FamilyContant.appContext , 0, "key_speed_unit");
        // Reset so that a pick from a dialog closed without Cancel does not carry over.
        clickedIndex = -2;

        cancelView.setOnClickListener(v -> {
            dialog.dismiss();
            clickedIndex = -2;

        });
        saveView.setOnClickListener(v -> {
            if(clickedIndex != -2){
                Context c = getContext();
                String[] options = c.getResources().getStringArray(R.array.show_map_speed_unit_entries);
                String defaultValue = options[0];
                // Out-of-range indexes fall back to the first unit. With two units, index 1 gives
                // options[1] and 4 would give options[0].
                String value = (clickedIndex  >= 0 && clickedIndex  < options.length) ? options[clickedIndex ] : defaultValue;
                persistString(value);

                String[] options1 = c.getResources().getStringArray(R.array.show_map_speed_unit_entries);
                String defaultValue1 = options1[0];
                String value1 = (clickedIndex >= 0 && clickedIndex < options1.length) ? options1[clickedIndex] : defaultValue1;
                setSummary(value1);
                // The stored index becomes defaultIndex the next time the dialog opens.
                ChildSettingPreference.putIntPref(FamilyContant.appContext ,clickedIndex, "key_speed_unit");

            }

            dialog.dismiss();
        });
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(titleView);
        dialog = builder.create();
        dialog.show();

    }

    /**
     * This is an inner class, so its row listeners share clickedIndex and defaultIndex with the
     * preference.
     */
    public class CustomAdapter extends ArrayAdapter<CharSequence> {
        public final Context context;
        public CustomAdapter(Context context, List<CharSequence> values) {
            super(context, R.layout.dialog_color_met, values);
            this.context = context;
        }
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Rows are recycled, so the text, listener and checked state are reset on every bind.
            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(R.layout.dialog_color_met, parent, false);
            }

            TextView textView = rowView.findViewById(R.id.item_text);
            textView.setText(getItem(position));

            MaterialRadioButton radioButton = rowView.findViewById(R.id.checkbox);
            radioButton.setText("");

            // Tapping the saved row sets clickedIndex back to -2, so Save changes nothing. Tapping
            // another row keeps its position, sets defaultIndex to -1 to drop the old check, and
            // rebinds every row. For example, with saved 0 and a tap on 1, only row 1 is checked
            // and Save stores 1.
            rowView.setOnClickListener(v -> {
                clickedIndex = position; // Set the clicked position

                if(clickedIndex==defaultIndex){
                    clickedIndex=-2;
                }else {
                    defaultIndex=-1;
                    notifyDataSetChanged();
                }

            });
            // Set the tag to the current position
            rowView.setTag(position);
            // Set the checked state of the RadioButton based on position

            if (position == clickedIndex) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            // The checked state is first set from clickedIndex both ways, so recycled rows lose
            // stale checks; the saved row is then checked as well.
            if (position == defaultIndex) {
                radioButton.setChecked(true);
            }
            // Debug trace of defaultIndex, position and clickedIndex for each bound row.
            if (LogWriter.isLoggable(Log.DEBUG))
                Shortcuts.log(new StringBuilder(" CancelTimeOutPreference :: , defaultIndex ").append(defaultIndex)
                        .append(" , position :: ").append(position).append(" , clickedposition :: "), clickedIndex, 3);

            return rowView;
        }

    }
}
