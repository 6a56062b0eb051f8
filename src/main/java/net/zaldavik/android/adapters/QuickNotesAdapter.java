/*
 * Lists short text notes and reports the tapped note to a click listener. Each row shows one
 * string from the list, and the bind step attaches a handler that passes that string back.
 */
package net.zaldavik.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.zaldavik.android.R;

public class QuickNotesAdapter extends RecyclerView.Adapter<QuickNotesAdapter.ViewHolder> {

    /**
     * Raw list that is cast to String at bind time, so any other element type fails when its row
     * is bound.
     */
    public final List notes;
    public final QuickNoteClickListener clickListener;

    public QuickNotesAdapter(List notes, QuickNoteClickListener clickListener) {
        this.notes = notes;
        this.clickListener = clickListener;
    }

    @Override
    public final int getItemCount() {
        return notes.size();
    }

    @Override
    public final void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String note = (String) notes.get(position);
        holder.noteText.setText(note);
        // A new listener is set on every bind, replacing the one from the holder's previous note.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onNoteClick(note);
            }
        });
    }

    @NonNull
    @Override
    public final ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_item_note, parent, false);
        return new ViewHolder(view);
    }

    public interface QuickNoteClickListener {
        void onNoteClick(String note);
    }

    /**
     * Caches the note TextView so each bind skips the lookup.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView noteText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            noteText = itemView.findViewById(R.id.note_tv);
        }
    }
}
