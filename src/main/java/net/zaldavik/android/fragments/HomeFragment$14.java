/*
 * When the detail panel's exit animation ends, hides the panel and brings the toolbar back by
 * sliding it to translationY zero and fading it in over 500 ms.
 */
package net.zaldavik.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HomeFragment$14 extends AnimatorListenerAdapter {
    public final HomeFragment fragment;

    public HomeFragment$14(final HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(final Animator animator) {
        super.onAnimationEnd(animator);
        this.fragment.detailPanel.setVisibility(View.GONE);
        // Alpha is set to 0 before the toolbar becomes visible, so the fade starts from
        // transparent instead of flashing at full opacity.
        this.fragment.toolbar.setAlpha(0.0f);
        this.fragment.toolbar.setVisibility(View.VISIBLE);
        this.fragment.toolbar.animate().translationY(0.0f).alpha(1.0f).setDuration(500L).setListener(new HomeFragment$14$1()).start();
    }
}
