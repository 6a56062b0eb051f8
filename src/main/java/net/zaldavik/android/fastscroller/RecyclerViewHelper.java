package net.zaldavik.android.fastscroller;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import me.zhanghai.android.fastscroll.Predicate;

/**
 * {@link FastScroller.ViewHelper} of a vertical RecyclerView with a LinearLayoutManager (or
 * GridLayoutManager). The scroll range is estimated from the first child's height, as if all rows
 * were equally high. The popup text comes from the adapter when it is a {@link PopupTextProvider}.
 */
class RecyclerViewHelper implements FastScroller.ViewHelper {

    private final RecyclerView view;
    private final Rect tempRect = new Rect();

    public RecyclerViewHelper(RecyclerView view) {
        this.view = view;
    }

    @Override
    public void addOnPreDrawListener(final Runnable onPreDraw) {
        view.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                onPreDraw.run();
            }
        });
    }

    @Override
    public void addOnScrollChangedListener(final Runnable onScrollChanged) {
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                onScrollChanged.run();
            }
        });
    }

    @Override
    public void addOnTouchEventListener(final Predicate<MotionEvent> onTouchEvent) {
        view.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                return onTouchEvent.test(event);
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                onTouchEvent.test(event);
            }
        });
    }

    @Override
    public int getScrollRange() {
        int itemCount = getItemCount();
        if (itemCount == 0) {
            return 0;
        }
        int itemHeight = getItemHeight();
        if (itemHeight == 0) {
            return 0;
        }
        return view.getPaddingTop() + itemCount * itemHeight + view.getPaddingBottom();
    }

    @Override
    public int getScrollOffset() {
        int firstItemPosition = getFirstItemPosition();
        if (firstItemPosition == RecyclerView.NO_POSITION) {
            return 0;
        }
        int itemHeight = getItemHeight();
        int firstItemTop = getFirstItemOffset();
        return view.getPaddingTop() + firstItemPosition * itemHeight - firstItemTop;
    }

    @Override
    public void scrollTo(int offset) {
        // Stop any scroll in progress, so it does not move the list away from the thumb.
        view.stopScroll();
        offset -= view.getPaddingTop();
        int itemHeight = getItemHeight();
        // Non-negative even if the top padding is higher than a row.
        int firstItemPosition = Math.max(0, offset / itemHeight);
        int firstItemTop = firstItemPosition * itemHeight - offset;
        scrollToPositionWithOffset(firstItemPosition, firstItemTop);
    }

    @Override
    public CharSequence getPopupText() {
        RecyclerView.Adapter<?> adapter = view.getAdapter();
        if (!(adapter instanceof PopupTextProvider)) {
            return null;
        }
        int position = getFirstItemAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return null;
        }
        return ((PopupTextProvider) adapter).getPopupText(position);
    }

    /**
     * Number of rows (a grid row holds spanCount items).
     */
    private int getItemCount() {
        LinearLayoutManager linearLayoutManager = getVerticalLinearLayoutManager();
        if (linearLayoutManager == null) {
            return 0;
        }
        int itemCount = linearLayoutManager.getItemCount();
        if (itemCount == 0) {
            return 0;
        }
        if (linearLayoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) linearLayoutManager;
            itemCount = (itemCount - 1) / gridLayoutManager.getSpanCount() + 1;
        }
        return itemCount;
    }

    private int getItemHeight() {
        if (view.getChildCount() == 0) {
            return 0;
        }
        View itemView = view.getChildAt(0);
        view.getDecoratedBoundsWithMargins(itemView, tempRect);
        return tempRect.height();
    }

    private int getFirstItemPosition() {
        int position = getFirstItemAdapterPosition();
        LinearLayoutManager linearLayoutManager = getVerticalLinearLayoutManager();
        if (linearLayoutManager == null) {
            return RecyclerView.NO_POSITION;
        }
        if (linearLayoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) linearLayoutManager;
            position /= gridLayoutManager.getSpanCount();
        }
        return position;
    }

    private int getFirstItemAdapterPosition() {
        if (view.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        View itemView = view.getChildAt(0);
        LinearLayoutManager linearLayoutManager = getVerticalLinearLayoutManager();
        if (linearLayoutManager == null) {
            return RecyclerView.NO_POSITION;
        }
        return linearLayoutManager.getPosition(itemView);
    }

    private int getFirstItemOffset() {
        if (view.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        View itemView = view.getChildAt(0);
        view.getDecoratedBoundsWithMargins(itemView, tempRect);
        return tempRect.top;
    }

    private void scrollToPositionWithOffset(int position, int offset) {
        LinearLayoutManager linearLayoutManager = getVerticalLinearLayoutManager();
        if (linearLayoutManager == null) {
            return;
        }
        if (linearLayoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) linearLayoutManager;
            position *= gridLayoutManager.getSpanCount();
        }
        // LinearLayoutManager takes the offset from the top padding, not from the view's top.
        offset -= view.getPaddingTop();
        linearLayoutManager.scrollToPositionWithOffset(position, offset);
    }

    private LinearLayoutManager getVerticalLinearLayoutManager() {
        RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return null;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        if (linearLayoutManager.getOrientation() != RecyclerView.VERTICAL) {
            return null;
        }
        return linearLayoutManager;
    }
}
