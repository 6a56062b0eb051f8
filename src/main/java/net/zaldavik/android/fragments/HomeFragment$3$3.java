/*
 * Ends the top panel's fade-out that starts when the sheet settles from half-expanded toward
 * expanded, removing the panel from layout. Its alpha stays 0 until a later fade-in restores it.
 */
package net.zaldavik.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HomeFragment$3$3 extends AnimatorListenerAdapter {
    public final HomeFragment$3 owner;

    public HomeFragment$3$3(HomeFragment$3 homeFragment$3) {
        super();
        this.owner = homeFragment$3;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        this.owner.fragment.topPanel.setVisibility(View.GONE);
    }
}
