package net.zaldavik.android.messages;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base holder of the chat list rows. The row view carries its holder as tag, so code that only
 * has the view (SMSData.view) finds the holder.
 */
public abstract class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
        itemView.setTag(this);
    }

    /**
     * Shows item, a message (SMSData) or the day of a date header (java.util.Date).
     */
    public abstract void onBind(Object item);
}
