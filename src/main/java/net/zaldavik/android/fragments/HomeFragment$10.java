/*
 * Finishes the slide-away of the horizontal member list by hiding it, resetting its offset and
 * showing the vertical list in its place.
 */
package net.zaldavik.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HomeFragment$10 extends AnimatorListenerAdapter {
    public final HomeFragment fragment;

    public HomeFragment$10(final HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(final Animator animator) {
        super.onAnimationEnd(animator);
        this.fragment.memberHorizontalList.setVisibility(View.GONE);
        // Resetting translationX to zero means the list starts from its normal position the next
        // time it is shown.
        this.fragment.memberHorizontalList.setTranslationX(0.0f);
        this.fragment.memberVerticalList.setVisibility(View.VISIBLE);
    }
}
