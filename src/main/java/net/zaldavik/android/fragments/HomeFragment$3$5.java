/*
 * Ends the top panel's fade-in that starts when the sheet settles from expanded back to
 * half-expanded. Because this also runs when the animation is cancelled part-way, visibility and a
 * zero offset are forced here.
 */
package net.zaldavik.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HomeFragment$3$5 extends AnimatorListenerAdapter {
    public final HomeFragment$3 owner;

    public HomeFragment$3$5(HomeFragment$3 homeFragment$3) {
        super();
        this.owner = homeFragment$3;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        this.owner.fragment.topPanel.setVisibility(View.VISIBLE);
        this.owner.fragment.topPanel.setTranslationY(0.0f);
    }
}
