/*
 * Switches from the map back to the list. Once the outgoing animation ends, the map container is
 * hidden and the bottom sheet slides to translationY zero and full opacity over 500 ms.
 */
package net.zaldavik.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HomeFragment$23 extends AnimatorListenerAdapter {
    public final HomeFragment fragment;

    public HomeFragment$23(final HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(final Animator animator) {
        super.onAnimationEnd(animator);
        this.fragment.mapContainer.setVisibility(View.GONE);
        this.fragment.bottomSheetView.animate().translationY(0.0f).alpha(1.0f).setDuration(500L).setListener(new HomeFragment$23$1(this)).start();
    }
}
