/*
 * When the toolbar's exit animation ends, hides the toolbar and fades the detail panel in from
 * transparent over 500 ms while sliding it to translationY zero. It is the reverse of
 * HomeFragment$14.
 */
package net.zaldavik.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HomeFragment$22 extends AnimatorListenerAdapter {
    public final HomeFragment fragment;

    public HomeFragment$22(final HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(final Animator animator) {
        super.onAnimationEnd(animator);
        this.fragment.toolbar.setVisibility(View.GONE);
        this.fragment.detailPanel.setAlpha(0.0f);
        this.fragment.detailPanel.setVisibility(View.VISIBLE);
        this.fragment.detailPanel.animate().translationY(0.0f).alpha(1.0f).setDuration(500L).setListener(new HomeFragment$22$1()).start();
    }
}
