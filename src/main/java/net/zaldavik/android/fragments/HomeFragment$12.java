/*
 * Handles the create-family button. If the family limit check with "MUST" reports the limit
 * reached, it shows the premium dialog. Otherwise it opens the family creation screen through the
 * fragment's showAdThenNavigate step.
 */
package net.zaldavik.android.fragments;

import android.content.Intent;
import android.view.View;

import net.zaldavik.android.CreateFamilyActivity;
import net.zaldavik.android.monitor.util.Helper;

class HomeFragment$12 implements View.OnClickListener {
    public final HomeFragment fragment;

    public HomeFragment$12(final HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        if (Helper.isFamilyLimitReached("MUST")) {
            Helper.showPremiumDialog(this.fragment.activity, 2131231258, this.fragment.getResources().getString(2131951938));
        } else {
            this.fragment.showAdThenNavigate(new Intent(this.fragment.activity, CreateFamilyActivity.class));
        }
    }
}
