package net.zaldavik.android.fastscroller;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Fast scroller of a scrolling view: a track and a draggable thumb drawn in the view's overlay,
 * and a popup with the text of the first visible item while the thumb is dragged. The bar hides
 * itself a while after scrolling stops.
 *
 * <p>The widget itself is the one of me.zhanghai.android.fastscroll; this class joins it to this
 * package's view helpers, popup style and {@link AnimationHelper}.
 */
public class FastScroller {

    /**
     * The bar hides itself this long after the last scroll or the end of a drag.
     */
    private static final int AUTO_HIDE_SCROLLBAR_DELAY_MILLIS = 1500;

    /**
     * Tells the fast scroller about the scrolling view: its scroll range and offset, scrolling to
     * an offset, pre-draw, scroll and touch events, and the popup text of the current position.
     */
    public interface ViewHelper extends me.zhanghai.android.fastscroll.FastScroller.ViewHelper {}

    /**
     * Shows and hides the scroll bar (thumb and track) and the popup text.
     */
    public interface AnimationHelper {

        /**
         * The user started dragging the thumb.
         */
        void onScrollStarted();

        /**
         * The user stopped dragging the thumb.
         */
        void onScrollEnded();

        void showScrollBar(View thumb, View track);

        void hideScrollBar(View thumb, View track);

        void showText(AppCompatTextView text);

        void hideText(AppCompatTextView text);
    }

    /**
     * Adds the track, thumb and popup to the view's overlay and starts following its scrolling.
     */
    public FastScroller(ViewGroup view, ViewHelper viewHelper, Drawable trackDrawable,
                        Drawable thumbDrawable, PopupStyle popupStyle,
                        final AnimationHelper animationHelper) {
        new me.zhanghai.android.fastscroll.FastScroller(
                view,
                viewHelper,
                null,
                trackDrawable,
                thumbDrawable,
                popupStyle,
                new me.zhanghai.android.fastscroll.FastScroller.AnimationHelper() {
                    @Override
                    public void showScrollbar(View trackView, View thumbView) {
                        animationHelper.showScrollBar(thumbView, trackView);
                    }

                    @Override
                    public void hideScrollbar(View trackView, View thumbView) {
                        animationHelper.hideScrollBar(thumbView, trackView);
                    }

                    @Override
                    public boolean isScrollbarAutoHideEnabled() {
                        return true;
                    }

                    @Override
                    public int getScrollbarAutoHideDelayMillis() {
                        return AUTO_HIDE_SCROLLBAR_DELAY_MILLIS;
                    }

                    // The popup is shown exactly while the thumb is dragged.
                    @Override
                    public void showPopup(View popupView) {
                        animationHelper.onScrollStarted();
                        animationHelper.showText((AppCompatTextView) popupView);
                    }

                    @Override
                    public void hidePopup(View popupView) {
                        animationHelper.hideText((AppCompatTextView) popupView);
                        animationHelper.onScrollEnded();
                    }
                }
        );
    }
}
