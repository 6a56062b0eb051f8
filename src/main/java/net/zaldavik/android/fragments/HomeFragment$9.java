/*
 * Finishes a detail-panel animation by removing the panel from layout and resetting its vertical
 * offset to 0, so a later reveal starts from its normal position.
 */
package net.zaldavik.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HomeFragment$9 extends AnimatorListenerAdapter {
    public final HomeFragment fragment;

    public HomeFragment$9(HomeFragment homeFragment) {
        super();
        this.fragment = homeFragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        fragment.detailPanel.setVisibility(View.GONE);
        fragment.detailPanel.setTranslationY(0f);
    }
}
