/*
 * Replaces the list preference's standard dialog with a custom Material dialog that shows the
 * preference entries as radio-button rows for choosing a vibration setting. Opening the dialog
 * reads the stored index into defaultIndex and resets clickedIndex; the row adapter reads and
 * updates both fields as rows are tapped. The positive button turns clickedIndex into a persisted
 * string, a summary and a stored int. On Android O and later, confirming a change also deletes the
 * notification channel recorded in Config and clears that record.
 */
package net.zaldavik.android.custom.preference;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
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
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

public class VibrateListPreference extends ListPreference {

    /**
     * Row chosen in the open dialog; -2 means no new choice, so the positive button then only
     * dismisses.
     */
    public int clickedIndex = -2;
    /**
     * Stored index whose row is shown checked when the dialog opens; it is set to -1 once another
     * row is tapped, so it stops forcing its row checked.
     */
    public int defaultIndex;
    /**
     * Set in onClick before the dialog is shown, so the button listeners can dismiss it.
     */
    public AlertDialog dialog;

    public VibrateListPreference(Context context) {
        super(context, null);
    }

    public VibrateListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onClick() {
        final Context context = getContext();

        // Inflate the dialog layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the builder attaches it as the dialog's content view.
        View dialogView =
                inflater.inflate(2131558497, null);

        // Initialize dialog views
        ImageView dialogIcon = dialogView.findViewById(2131362162);

        TextView dialogTitle = dialogView.findViewById(2131362163);
        ListView listView = dialogView.findViewById(2131362138);
        Button negativeButton = dialogView.findViewById(2131362063);
        Button positiveButton = dialogView.findViewById(2131362621);

        // Set up the Dialog
        dialogIcon.setImageResource(net.zaldavik.android.monitor.R.drawable.notif_icon);
        dialogTitle.setText(net.zaldavik.android.monitor.R.string.notif_vibrate_item_title);

        // Custom ArrayAdapter
        CustomAdapter adapter =
                new CustomAdapter(context, Arrays.asList(getEntries())) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView =
                                    LayoutInflater.from(getContext()).inflate(2131558493, parent, false);
                        }

                        TextView radioButtonEntry =
                                convertView.findViewById(2131362375);
                        radioButtonEntry.setText(getItem(position));

                        MaterialRadioButton radioButton =
                                convertView.findViewById(2131362747);
                        radioButton.setText("");
                        // The whole row takes the tap, not just the radio button.
                        convertView.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        clickedIndex = position;
                                        // Tapping the stored row again counts as no change.
                                        // Example: stored 1, tapping row 3 gives clickedIndex 3
                                        // and defaultIndex -1; tapping row 1 afterwards keeps
                                        // clickedIndex 1, since defaultIndex no longer matches, so
                                        // confirming saves 1.
                                        if (clickedIndex == defaultIndex) {
                                            clickedIndex = -2;
                                        } else {
                                            defaultIndex = -1;
                                            // Redraws every row so the earlier checked row clears
                                            // and only the tapped one is checked.
                                            notifyDataSetChanged();
                                        }
                                    }
                                });

                        convertView.setTag(position);

                        // Row views are reused, so the checked state must be set on every bind,
                        // not only when it is true.
                        radioButton.setChecked(position == clickedIndex);

                        // Adds the stored row on top of the clicked row; after the first tap on
                        // another row defaultIndex is -1, so at most one row is checked.
                        if (position == defaultIndex) {
                            radioButton.setChecked(true);
                        }

                        // The message is built only when debug logging is on.
                        if (LogWriter.isLoggable(Log.DEBUG)) {
                            Shortcuts.log(
                                    new StringBuilder(" CancelTimeOutPreference :: , defaultIndex ")
                                            .append(defaultIndex)
                                            .append(" , position :: ")
                                            .append(position)
                                            .append(" , clickedposition :: "),
                                    clickedIndex,
                                    3);
                        }

                        return convertView;
                    }
                };

        // Set up ListView in the dialog
        listView.setAdapter(adapter);
        // Read after the adapter is attached; the list builds its rows later during layout, so
        // they see this value.
        defaultIndex =
                ChildSettingPreference.getIntPref(FamilyContant.appContext, 1, "key_vibration");
        // Clears a choice left from an earlier opening that was dismissed without a button.
        clickedIndex = -2;

        // Set up button actions
        negativeButton.setOnClickListener(
                v -> {
                    dialog.dismiss();
                    clickedIndex = -2;
                });

        positiveButton.setOnClickListener(
                v -> {
                    if (clickedIndex != -2) {
                        String summary =
                                context.getResources().getStringArray(2130903048)[0];

                        // Stores the string from the resource array at clickedIndex, falling back
                        // to its first item when the index is past the array's end; clickedIndex
                        // is not negative here because taps set it to a row position.
                        persistString(
                                (clickedIndex >= 0
                                        && clickedIndex
                                        < context.getResources().getStringArray(2130903048).length)
                                        ? context.getResources().getStringArray(2130903048)[clickedIndex]
                                        : summary);

                        String summary1 =
                                context.getResources().getStringArray(2130903048)[0];

                        // The summary shows the same array item that was persisted.
                        setSummary(
                                (clickedIndex >= 0
                                        && clickedIndex
                                        < context
                                        .getResources()
                                        .getStringArray(2130903048)
                                        .length)
                                        ? context
                                        .getResources()
                                        .getStringArray(2130903048)[clickedIndex]
                                        : summary1);

                        // Also keeps the index as an int, which is what the next opening reads
                        // into defaultIndex.
                        ChildSettingPreference.putIntPref(FamilyContant.appContext, clickedIndex, "key_vibration");

                        // The app can't change a notification channel's settings once the channel
                        // exists, so the channel named in Config is deleted and its stored id
                        // cleared.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            NotificationManager mNotificationManager = (NotificationManager) FamilyContant.appContext.getSystemService(Context.NOTIFICATION_SERVICE);

                            mNotificationManager.deleteNotificationChannel(Config.getString2("notification_channel_id"));
                            Config.setString("notification_channel_id", "");

                        }
                    }

                    dialog.dismiss();
                });

        // Build and show the dialog
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Custom ArrayAdapter
     */
    public class CustomAdapter extends ArrayAdapter<CharSequence> {

        public final Context context;

        /**
         * The row layout id passed here is the same one getView inflates itself.
         */
        public CustomAdapter(Context context, List<CharSequence> data) {
            super(context, 2131558493, data);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when given one; the radio button's own text is cleared so
            // the label comes only from the entry TextView.
            if (convertView == null) {
                convertView =
                        LayoutInflater.from(context).inflate(2131558493, parent, false);
            }

            TextView radioButtonEntry =
                    convertView.findViewById(2131362375);
            radioButtonEntry.setText(getItem(position));

            MaterialRadioButton radioButton =
                    convertView.findViewById(2131362747);
            radioButton.setText("");

            return convertView;
        }
    }
}
