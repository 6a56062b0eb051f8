/*
 * A click listener that opens InAppBillingActivity from the FamilyViewActivity it was built with;
 * the click does nothing else.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.view.View;

class FamilyViewActivity$6
        implements View.OnClickListener {
    public final FamilyViewActivity activity;

    public FamilyViewActivity$6(FamilyViewActivity familyviewactivity) {
        this.activity = familyviewactivity;
    }

    @Override
    public final void onClick(View paramView) {
        this.activity.startActivity(new Intent(this.activity, InAppBillingActivity.class));
    }
}
