/*
 * Handles drawer taps by closing all drawers and handing the item to FamilyViewActivity$5$1,
 * posted 200 ms later. It returns true so the tap counts as handled.
 */
package net.zaldavik.android;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

class FamilyViewActivity$5
        implements NavigationView.OnNavigationItemSelectedListener {
    public final FamilyViewActivity activity;

    public FamilyViewActivity$5(FamilyViewActivity familyviewactivity) {
        this.activity = familyviewactivity;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        this.activity.drawerLayout.closeDrawers();
        // Posting on the drawer view with a delay means the action runs after the close has begun,
        // not during the tap itself.
        this.activity.drawerLayout.postDelayed(new FamilyViewActivity$5$1(this, menuItem), 200L);
        return true;
    }
}
