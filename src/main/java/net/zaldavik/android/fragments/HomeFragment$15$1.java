/*
 * Runs as the map container's reveal animation starts. It shows the container and sets up the
 * detail bottom sheet and the quick-notes list.
 */
package net.zaldavik.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

class HomeFragment$15$1 extends AnimatorListenerAdapter {
    public final HomeFragment$15 outerListener;

    public HomeFragment$15$1(final HomeFragment$15 outerListener) {
        this.outerListener = outerListener;
    }

    @Override
    public final void onAnimationEnd(final Animator animator) {
        super.onAnimationEnd(animator);
    }

    @Override
    public final void onAnimationStart(final Animator animator) {
        super.onAnimationStart(animator);
        this.outerListener.fragment.mapContainer.setVisibility(View.VISIBLE);
        // Dragging is switched off so the sheet stays half expanded; state 6 is
        // BottomSheetBehavior.STATE_HALF_EXPANDED, sized by halfExpandRatio, so a ratio of 0.4
        // makes the sheet 40% of the parent's height.
        this.outerListener.fragment.detailSheetBehavior.setDraggable(false);
        this.outerListener.fragment.detailSheetBehavior.setHalfExpandedRatio(this.outerListener.fragment.halfExpandRatio);
        this.outerListener.fragment.detailSheetBehavior.setState(6);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL and reverseLayout is false, so quick
        // notes scroll sideways in adapter order.
        this.outerListener.fragment.quickNotesList.setLayoutManager(new LinearLayoutManager(this.outerListener.fragment.getContext(), 0, false));
        this.outerListener.fragment.quickNotesList.setAdapter(this.outerListener.fragment.quickNotesAdapter);
    }
}
