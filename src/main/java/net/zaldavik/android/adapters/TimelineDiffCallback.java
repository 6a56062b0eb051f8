/*
 * DiffUtil callback comparing old and new timeline lists that matches no item across them. The two
 * sizes come from the lists, and both comparisons return false.
 */
package net.zaldavik.android.adapters;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class TimelineDiffCallback extends DiffUtil.Callback {

    public final List newItems;
    public final List oldItems;

    public TimelineDiffCallback(List oldItems, List newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return this.oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return this.newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Always false, so DiffUtil reports every old item as removed and every new item as
        // inserted.
        return false;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // DiffUtil asks this only for items that areItemsTheSame matched, so it is never consulted
        // here.
        return false;
    }
}
