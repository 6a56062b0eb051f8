/*
 * Drawer toggle for the activity's navigation drawer. Opening the drawer collapses the floating
 * action menu. Closing it shows a one-time intro dialog while the static isUserEnterFirstTime flag
 * is set, then clears the flag so later closes show nothing.
 */
package net.zaldavik.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

class FamilyViewActivity$4 extends ActionBarDrawerToggle {
   public final FamilyViewActivity activity;

   public FamilyViewActivity$4(FamilyViewActivity activity, Activity hostActivity, DrawerLayout drawerLayout) {
      super(hostActivity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
      this.activity = activity;
   }

   @Override
   public final void onDrawerClosed(View drawerView) {
      // first visit: show the intro dialog once after the drawer closes
      if(FamilyViewActivity.isUserEnterFirstTime) {
         FamilyViewActivity owner = this.activity;
         // The dialog has no title (feature 1), a transparent background (color 0) and cannot be
         // closed by touching outside it. Its button, handled by FamilyViewActivity$24, dismisses
         // it.
         Dialog dialog = new Dialog(owner, 2132017163);
         dialog.requestWindowFeature(1);
         dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
         dialog.setContentView(2131558472);
         dialog.setCanceledOnTouchOutside(false);
         ((Button)dialog.findViewById(2131362050)).setOnClickListener(new FamilyViewActivity$24(owner, dialog));
         dialog.show();
         // The static flag is cleared right after show, so the dialog does not appear again while
         // the flag stays false.
         FamilyViewActivity.isUserEnterFirstTime = false;
      }

   }

   @Override
   public final void onDrawerOpened(View drawerView) {
      if(this.activity.fabMenu.isExpanded()) {
         this.activity.fabMenu.collapse();
      }

   }
}
