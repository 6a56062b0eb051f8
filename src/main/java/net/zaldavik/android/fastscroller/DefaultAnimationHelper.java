/*
 * Animates the fast scroller's thumb, track and popup text: the scroll bar fades and slides in
 * over 150 ms and out over 200 ms, while the text only fades. The visibility flags make each show
 * or hide call a no-op when already in that state; the scroll bar starts visible and the text
 * hidden. Scroll start and end are ignored.
 */
package net.zaldavik.android.fastscroller;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class DefaultAnimationHelper implements FastScroller.AnimationHelper {

    public static final LinearOutSlowInInterpolator showInterpolator;
    public static final FastOutLinearInInterpolator hideInterpolator;

    static {
        showInterpolator = new LinearOutSlowInInterpolator();
        hideInterpolator = new FastOutLinearInInterpolator();
    }

    public final View container;
    public boolean scrollBarVisible = true;
    public boolean textVisible;

    public DefaultAnimationHelper(ViewGroup container) {
        this.container = container;
    }

    @Override
    public void onScrollStarted() {}

    @Override
    public void onScrollEnded() {}

    @Override
    public void showScrollBar(View thumb, View track) {
        if (scrollBarVisible) {
            return;
        }
        scrollBarVisible = true;

        // Translation returns to 0 to undo any slide from hideScrollBar.
        thumb.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(150)
                .setInterpolator(showInterpolator)
                .start();
        track.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(150)
                .setInterpolator(showInterpolator)
                .start();
    }

    @Override
    public void hideScrollBar(View thumb, View track) {
        if (!scrollBarVisible) {
            return;
        }
        scrollBarVisible = false;

        // The bar slides off only when the thumb touches the container edge on its side; otherwise
        // it just fades in place.
        boolean rtl = container.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Example: left-to-right, container width 1080, thumb right at 1080, thumb 24 and track 48
        // wide gives a 48 px slide to the right, the wider of the two, so both leave the screen.
        int maxWidth = Math.max(thumb.getWidth(), track.getWidth());
        float translationX = 0;
        if (rtl) {
            if (thumb.getLeft() == 0) {
                translationX = -maxWidth;
            }
        } else {
            if (thumb.getRight() == container.getWidth()) {
                translationX = maxWidth;
            }
        }
        thumb.animate()
                .alpha(0f)
                .translationX(translationX)
                .setDuration(200)
                .setInterpolator(hideInterpolator)
                .start();
        track.animate()
                .alpha(0f)
                .translationX(translationX)
                .setDuration(200)
                .setInterpolator(hideInterpolator)
                .start();
    }

    @Override
    public void showText(AppCompatTextView text) {
        if (textVisible) {
            return;
        }
        textVisible = true;

        text.animate().alpha(1f).setDuration(150).start();
    }

    @Override
    public void hideText(AppCompatTextView text) {
        if (!textVisible) {
            return;
        }
        textVisible = false;

        text.animate().alpha(0f).setDuration(200).start();
    }
}
