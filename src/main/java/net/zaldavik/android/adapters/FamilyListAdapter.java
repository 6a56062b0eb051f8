/*
 * Binds a list of family id strings to rows of a RecyclerView. The row whose id equals the current
 * family id from Config gets a mutated, recolored highlight background. Other rows get back the
 * background captured when their holder was created. Each bind takes two parallel lists from
 * DatabaseInterface, names at index 0 and ids at index 1, and looks up the label by matching ids.
 * A row click passes the holder's current position and the id to the FamilyClickListener.
 */
package net.zaldavik.android.adapters;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.zaldavik.android.R;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;

public class FamilyListAdapter extends RecyclerView.Adapter<FamilyListAdapter.ViewHolder> {

    /**
     * A raw List of String ids. Each entry must parse as an int, or the comparison in
     * onBindViewHolder throws NumberFormatException.
     */
    public final List items;
    public final FamilyClickListener clickListener;

    public FamilyListAdapter(ArrayList members, FamilyClickListener clickListener) {
        this.items = members;
        this.clickListener = clickListener;
    }

    @Override
    public final void onBindViewHolder(final ViewHolder holder, int position) {
        final ViewHolder viewHolder = holder;
        final String item = (String) items.get(position);
        if(item.equals(Config.getFamilyId())){
            Drawable shapeDrawable = ContextCompat.getDrawable(FamilyContant.appContext, R.drawable.text_rectangle_bg_active);
            // mutate() gives this drawable its own state, so the color change does not reach other
            // uses of the same resource.
            GradientDrawable myGrad = (GradientDrawable)shapeDrawable.mutate();
            int nightModeFlags =
                    FamilyContant.appContext.getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            myGrad.setColor(Color.parseColor("#E5F2F3"));
            viewHolder.label.setBackground(shapeDrawable);
        } else {
            // Holders are recycled, so a row that lost the current-family match must have its
            // original background restored here.
            viewHolder.label.setBackground(viewHolder.defaultBackground);
        }
        String nama = FamilyContant.tag;
        // The name and id lists are read again on every bind and are matched by index.
        ArrayList<String> familyName = DatabaseInterface.getFamilyList(0);
        ArrayList<String> familyId = DatabaseInterface.getFamilyList(1);

        // If an id does not parse, its index stands in. For example, an unparseable id at index 2
        // matches item "2". When several entries match, the last one sets the text. When none
        // match, the recycled label keeps its earlier text.
        for(int ijk=0; ijk < familyName.size(); ijk++){
            String famTitle = familyName.get(ijk);
            int fid;
            try {
                fid = Integer.parseInt(familyId.get(ijk));
            }catch (Exception e){
                fid = ijk;
                LogWriter.logException(e);
            }
            if(fid == Integer.parseInt(item)){
                viewHolder.label.setText(famTitle);
            }
        }
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition() is read at click time, so it reflects moves made after
                // binding.
                clickListener.onItemClick(viewHolder.getAdapterPosition(), item);
            }
        });
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_family_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView label;
        /**
         * Captured once, when the holder is created, before any highlight is applied.
         */
        private final Drawable defaultBackground;

        public ViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.title);
            defaultBackground = label.getBackground();
        }
    }

    public interface FamilyClickListener {
        void onItemClick(int pos, String item);
    }
}
