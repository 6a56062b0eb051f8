/*
 * Ends the detail panel's fade-in that starts when the sheet settles from half-expanded to
 * collapsed. The panel was gone while animating, so it becomes visible only here, and its offset
 * is reset to 0.
 */
package net.zaldavik.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HomeFragment$3$2 extends AnimatorListenerAdapter {
    public final HomeFragment$3 owner;

    public HomeFragment$3$2(HomeFragment$3 homeFragment$3) {
        super();
        this.owner = homeFragment$3;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        this.owner.fragment.detailPanel.setVisibility(View.VISIBLE);
        this.owner.fragment.detailPanel.setTranslationY(0.0f);
    }
}
