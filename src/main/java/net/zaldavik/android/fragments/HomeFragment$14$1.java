/*
 * Listens for the end of the toolbar fade-in but adds nothing beyond the superclass call.
 */
package net.zaldavik.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class HomeFragment$14$1 extends AnimatorListenerAdapter {
    @Override
    public final void onAnimationEnd(final Animator animator) {
        super.onAnimationEnd(animator);
    }
}
