package net.zaldavik.android.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The chat list, drawn bottom-up: position 0, the newest message, is at the bottom.
 */
public class MessagesList extends RecyclerView {

    /**
     * Rows from the oldest end within which coming to rest asks for older messages.
     */
    private static final int LOAD_MORE_THRESHOLD = 5;

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reports the topmost visible position to the adapter's loadMoreListener while scrolling and
     * at rest, and tells its scrollIdleListener when the list comes to rest near the oldest row.
     */
    public void setAdapter(final MessagesListAdapter adapter) {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        setLayoutManager(layoutManager);
        adapter.layoutManager = layoutManager;
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (adapter.loadMoreListener != null) {
                    adapter.loadMoreListener.onScrollPositionChanged(layoutManager.findLastVisibleItemPosition());
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState != SCROLL_STATE_IDLE) {
                    return;
                }
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                if (adapter.loadMoreListener != null) {
                    adapter.loadMoreListener.onScrollPositionChanged(lastVisible);
                }
                if (adapter.scrollIdleListener != null && lastVisible + LOAD_MORE_THRESHOLD >= adapter.getItemCount()) {
                    adapter.scrollIdleListener.onScrollStateIdle();
                }
            }
        });
        super.setAdapter(adapter);
    }
}
