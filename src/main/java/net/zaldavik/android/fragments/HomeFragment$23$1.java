/*
 * Runs as the bottom sheet's return animation starts. The sheet, its dragging and the top panel
 * come back before the slide begins rather than after it ends.
 */
package net.zaldavik.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HomeFragment$23$1 extends AnimatorListenerAdapter {
    public final HomeFragment$23 outerListener;

    public HomeFragment$23$1(final HomeFragment$23 outerListener) {
        this.outerListener = outerListener;
    }

    @Override
    public final void onAnimationStart(final Animator animator) {
        super.onAnimationStart(animator);
        this.outerListener.fragment.bottomSheetView.setVisibility(View.VISIBLE);
        this.outerListener.fragment.sheetBehavior.setDraggable(true);
        this.outerListener.fragment.topPanel.setVisibility(View.VISIBLE);
    }
}
