/*
 * Binds each row of the language dialog list built by LanguageListPreference.onClick. It shows the
 * entry label and the flag at the same index of flagIds. The radio state comes from the
 * preference's clickedPosition and defaultIndex. Each row gets a LanguageRowClickListener that
 * updates those fields and refreshes this adapter.
 */
package net.zaldavik.android.custom.preference;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.List;

import net.zaldavik.android.R;
import net.zaldavik.android.monitor.util.LogWriter;

class LanguageAdapter extends LanguageListPreference.CustomAdapter {
    public final LanguageListPreference preference;
    public final int[] flagIds;

    public LanguageAdapter(LanguageListPreference preference, Context ctx, List<CharSequence> objects, int[] flagIcons, int[] flagIds) {
        // CustomAdapter is an inner class of LanguageListPreference, so the qualified super call
        // binds it to this preference as its enclosing instance.
        preference.super(ctx, objects, flagIcons);
        this.preference = preference;
        this.flagIds = flagIds;
    }

    @Override
    public final View getView(final int position, View row, ViewGroup parent) {
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.radio_layout, parent, false);
        }
        TextView label = row.findViewById(R.id.row_txt);
        label.setText(getItem(position));
        ImageView imgFlag = row.findViewById(R.id.row_img_flag);
        imgFlag.setVisibility(View.VISIBLE);
        // flagIds needs at least as many entries as the list has rows, or this index throws
        // ArrayIndexOutOfBoundsException.
        imgFlag.setImageResource(this.flagIds[position]);
        MaterialRadioButton radioButton = row.findViewById(R.id.row_radio_btn);
        radioButton.setText("");
        // Rebound on every getView so a recycled row carries its current position.
        row.setOnClickListener(new LanguageRowClickListener(this, position));
        row.setTag(Integer.valueOf(position));
        // Checked for the user's pick and, below, for the saved default; a tap on another row sets
        // defaultIndex to -1, so the two do not both show.
        radioButton.setChecked((position == preference.clickedPosition));
        if (position == preference.defaultIndex) {
            radioButton.setChecked(true);
        }
        if(LogWriter.isLoggable(Log.DEBUG)) {
            LogWriter.log(Log.DEBUG," CancelTimeOutPreference :: , defaultIndex " + preference.defaultIndex + " , position :: " + position + " , clickedposition :: " + preference.clickedPosition);
        }
        return row;
    }
}
