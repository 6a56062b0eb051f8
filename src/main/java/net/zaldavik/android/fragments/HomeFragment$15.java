/*
 * Drives the switch from the list view to the map view. The top panel hides as the outgoing
 * animation starts. When that animation ends, the bottom sheet is hidden and the map container
 * slides to translationY zero and full opacity over 500 ms. HomeFragment$15$1 handles the start of
 * that second animation.
 */
package net.zaldavik.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HomeFragment$15 extends AnimatorListenerAdapter {
    public final HomeFragment fragment;

    public HomeFragment$15(final HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(final Animator animator) {
        super.onAnimationEnd(animator);
        this.fragment.bottomSheetView.setVisibility(View.GONE);
        this.fragment.mapContainer.animate().translationY(0.0f).alpha(1.0f).setDuration(500L).setListener(new HomeFragment$15$1(this)).start();
    }

    @Override
    public final void onAnimationStart(final Animator animator) {
        super.onAnimationStart(animator);
        this.fragment.topPanel.setVisibility(View.GONE);
    }
}
