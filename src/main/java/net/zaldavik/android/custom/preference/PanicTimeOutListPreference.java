/*
 * Shows the panic timeout choice as a custom Material dialog with a horizontal RecyclerView of
 * values. onClick finds the saved row by matching the persisted string ("10" when none) against
 * the entry values. The inner CustomAdapter highlights that row and records taps in the shared
 * fields clickedIndex (-2 for none) and defaultIndex. Save persists the picked entry text, shows
 * it with " sec" as the summary, and stores it as an int under "key_panic_time".
 */
package net.zaldavik.android.custom.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;
import java.util.List;

import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.R;

public class PanicTimeOutListPreference extends ListPreference {
    public AlertDialog dialog;
    public int clickedIndex = -2;
    public int defaultIndex ;
    public PanicTimeOutListPreference(Context context) {
        super(context, null);
    }
    public PanicTimeOutListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onClick() {
        Context context = getContext();
        View titleView = LayoutInflater.from(context).inflate(R.layout.dialog_cancel_time_out_recycle, null);
        ImageView icon = titleView.findViewById(R.id.icon);
        TextView title = titleView.findViewById(R.id.title);
        RecyclerView recyclerView = titleView.findViewById(R.id.list_view);
        Button cancelView = titleView.findViewById(R.id.cancel);
        Button saveView = titleView.findViewById(R.id.save);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        icon.setImageResource(R.drawable.panic);
        title.setText(R.string.screen_timeout_title);

        // Initialize CustomAdapter and set to RecyclerView
        CustomAdapter mAdapter = new CustomAdapter(context, Arrays.asList(getEntries()));
        recyclerView.setAdapter(mAdapter);
        // findIndexOfValue returns -1 when the persisted string is not among the entry values, and
        // then no row starts highlighted. Because Save persists entry text, the entries and entry
        // values must match for the saved row to be found.
        defaultIndex = findIndexOfValue(getPersistedString("10"));
        // Reset so that a pick left by a dialog closed without Cancel does not carry over.
        clickedIndex = -2;

        cancelView.setOnClickListener(v -> {
            dialog.dismiss();
            clickedIndex = -2;
        });
        saveView.setOnClickListener(v -> {
            if(clickedIndex != -2){
                CharSequence value = (clickedIndex >= 0 && clickedIndex < mAdapter.items.size()) ? mAdapter.items.get(clickedIndex) : null;
                persistString((String) value);
                // Entries must be plain numeric strings. For example, entry "30" is persisted as
                // "30", shown as "30 sec" and stored as the int 30; a non-numeric entry makes
                // parseInt throw.
                setSummary(value+" sec");
                int valueInt =Integer.parseInt((String) value);
                ChildSettingPreference.putIntPref(getContext(),valueInt,"key_panic_time");

            }

            dialog.dismiss();
        });
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(titleView);
        dialog = builder.create();
        dialog.show();

    }

    /**
     * This is an inner class, so its bind and click code share clickedIndex and defaultIndex with
     * the preference.
     */
    public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {
        public final Context context;
        public final List<CharSequence> items;

         public CustomAdapter(Context context, List<CharSequence> items) {
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_cancel_time_out_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.title.setText(items.get(position)+"\n"+"Sec");
            // The selected state and colors are set on every bind, since recycled holders keep
            // those from their last row.
            holder.itemView.setSelected(clickedIndex == position);

            // The saved row and the new pick get the same look. After any tap only the pick is
            // highlighted, because the tap sets defaultIndex to -1.
            if(defaultIndex == position){
                holder.container.setBackgroundResource(R.drawable.selected_background);
                holder.title.setTextColor(context.getResources().getColor(R.color.white_color_view));

            }else if (clickedIndex == position) {
                holder.container.setBackgroundResource(R.drawable.selected_background);
                holder.title.setTextColor(context.getResources().getColor(R.color.white_color_view));
            }else {
                holder.container.setBackgroundResource(R.drawable.background_drawable);
                holder.title.setTextColor(context.getResources().getColor(R.color.black_color_view));
            }

            holder.itemView.setOnClickListener(v -> {
                // Tapping the saved row does nothing, so clickedIndex stays -2 and Save leaves the
                // setting unchanged. Tapping another row moves the highlight: defaultIndex becomes
                // -1 and every row is rebound.
                if(defaultIndex == position ){
                    return;
                }

                clickedIndex = position;
                defaultIndex=-1;
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Each holder looks up the text and container views once, so binds skip findViewById.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final TextView title;
            public final ConstraintLayout container;

            public ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.item_text);
                container = itemView.findViewById(R.id.cl_item_container);
            }
        }
    }
}
