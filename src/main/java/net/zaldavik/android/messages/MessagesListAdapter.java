package net.zaldavik.android.messages;

import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.zaldavik.android.R;
import net.zaldavik.android.msg.SMSData;

/**
 * Adapter of the chat list (MessagesList, drawn bottom-up). items[0] is the newest message; each
 * day's messages are followed by a Date header row for that day, so the header is drawn above
 * them and the last item is the header of the oldest day. A long click selects a message, and
 * while any message is selected a click toggles the selection.
 */
public class MessagesListAdapter extends RecyclerView.Adapter<ViewHolder> {

    public ArrayList<Wrapper> items = new ArrayList<>();

    /**
     * The unfiltered items while the conversation search is active; null otherwise. The search
     * fills and restores it.
     */
    public ArrayList<Wrapper> filterBackup = null;

    public SelectionListener selectionListener;
    public OnLoadMoreListener loadMoreListener;
    public OnScrollStateIdle scrollIdleListener;

    /**
     * Listeners for clicks on views inside a message row, by view id.
     */
    public final SparseArray<OnMessageViewClickListener> viewClickListeners = new SparseArray<>();

    /**
     * Set by MessagesList.setAdapter.
     */
    LinearLayoutManager layoutManager;

    /**
     * One row: a message (SMSData) or the day of a date header (Date).
     */
    public static class Wrapper {
        public Object item;
        public boolean isSelected;

        public Wrapper(Object item) {
            this.item = item;
        }
    }

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    /**
     * Told when the list stops scrolling with its oldest rows in view, so older messages can be
     * loaded.
     */
    public interface OnScrollStateIdle {
        void onScrollStateIdle();
    }

    /**
     * Told the position of the topmost visible row on every scroll, and once more when the list
     * comes to rest.
     */
    public interface OnLoadMoreListener {
        void onScrollPositionChanged(int position);
    }

    public interface OnMessageViewClickListener {
        void onMessageViewClick(ViewHolder holder, View view, IMessage message);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return MessageHolders.getViewType(items.get(position).item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return MessageHolders.createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Wrapper wrapper = items.get(position);
        holder.onBind(wrapper.item);
        if (!(wrapper.item instanceof SMSData)) {
            return;
        }
        final SMSData message = (SMSData) wrapper.item;
        holder.itemView.setBackgroundColor(wrapper.isSelected
                ? ContextCompat.getColor(holder.itemView.getContext(), R.color.chat_selected) : Color.TRANSPARENT);

        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (selectionListener == null) {
                    return false;
                }
                toggleSelection(holder.getAdapterPosition());
                return true;
            }
        };
        holder.itemView.setOnLongClickListener(longClick);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getSelectedMessages().size() > 0) {
                    toggleSelection(holder.getAdapterPosition());
                }
            }
        });

        for (int i = 0; i < viewClickListeners.size(); i++) {
            final OnMessageViewClickListener listener = viewClickListeners.valueAt(i);
            View view = holder.itemView.findViewById(viewClickListeners.keyAt(i));
            if (view == null) {
                continue;
            }
            view.setOnLongClickListener(longClick);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getSelectedMessages().size() > 0) {
                        toggleSelection(holder.getAdapterPosition());
                    } else {
                        listener.onMessageViewClick(holder, view, message);
                    }
                }
            });
        }
    }

    private void toggleSelection(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Wrapper wrapper = items.get(position);
        wrapper.isSelected = !wrapper.isSelected;
        notifyItemChanged(position);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(getSelectedMessages().size());
        }
    }

    /**
     * A new message at the bottom of the list, which scrolls to it.
     */
    public void addMessage(SMSData message) {
        insertAtStart(message);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
    }

    /**
     * Newer messages, oldest first, each added below the current newest.
     */
    public void addToStart(ArrayList<SMSData> messages) {
        for (SMSData message : messages) {
            insertAtStart(message);
        }
    }

    private void insertAtStart(SMSData message) {
        // A message of another day than the current newest gets its own header above it.
        boolean newDay = items.isEmpty() || !(items.get(0).item instanceof SMSData)
                || !isSameDay(((SMSData) items.get(0).item).time, message.time);
        if (newDay) {
            items.add(0, new Wrapper(new Date(message.time)));
        }
        items.add(0, new Wrapper(message));
        notifyItemRangeInserted(0, newDay ? 2 : 1);
    }

    /**
     * Older messages (or the first page), in any order: they are added above the current oldest,
     * newest first, with a header after each day.
     */
    public void addToEnd(List<? extends IMessage> messages) {
        if (messages.isEmpty()) {
            return;
        }
        ArrayList<SMSData> sorted = new ArrayList<>();
        for (IMessage message : messages) {
            sorted.add((SMSData) message);
        }
        Collections.sort(sorted, new Comparator<SMSData>() {
            @Override
            public int compare(SMSData left, SMSData right) {
                return left.time < right.time ? 1 : left.time > right.time ? -1 : 0;
            }
        });

        // The current oldest day's header goes when the first added message is of the same day;
        // it is added again after that day's last message.
        int last = items.size() - 1;
        if (last >= 0 && items.get(last).item instanceof Date
                && isSameDay(((Date) items.get(last).item).getTime(), sorted.get(0).time)) {
            items.remove(last);
            notifyItemRemoved(last);
        }
        int oldSize = items.size();
        for (int i = 0; i < sorted.size(); i++) {
            SMSData message = sorted.get(i);
            items.add(new Wrapper(message));
            if (i == sorted.size() - 1 || !isSameDay(message.time, sorted.get(i + 1).time)) {
                items.add(new Wrapper(new Date(message.time)));
            }
        }
        notifyItemRangeInserted(oldSize, items.size() - oldSize);
    }

    /**
     * Removes the message's row, and the header of its day when that day has no other message.
     */
    public void del(SMSData message) {
        int position = getMessagePosition(message);
        if (position < 0) {
            return;
        }
        boolean wasSelected = items.remove(position).isSelected;
        notifyItemRemoved(position);
        removeEmptyHeaders();
        if (wasSelected && selectionListener != null) {
            selectionListener.onSelectionChanged(getSelectedMessages().size());
        }
    }

    /**
     * A header is empty when it is the first item or follows another header.
     */
    private void removeEmptyHeaders() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).item instanceof Date && (i == 0 || items.get(i - 1).item instanceof Date)) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    /**
     * The position of the row with the message's id, or -1.
     */
    public int getMessagePosition(IMessage message) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i).item;
            if (item instanceof SMSData && ((SMSData) item).getId() == message.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The selected messages, newest first.
     */
    public ArrayList<IMessage> getSelectedMessages() {
        ArrayList<IMessage> selected = new ArrayList<>();
        for (Wrapper wrapper : items) {
            if (wrapper.isSelected && wrapper.item instanceof SMSData) {
                selected.add((SMSData) wrapper.item);
            }
        }
        return selected;
    }

    public void clearSelection() {
        boolean changed = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected) {
                items.get(i).isSelected = false;
                notifyItemChanged(i);
                changed = true;
            }
        }
        if (changed && selectionListener != null) {
            selectionListener.onSelectionChanged(0);
        }
    }

    private static boolean isSameDay(long first, long second) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
