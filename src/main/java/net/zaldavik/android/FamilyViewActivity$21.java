/*
 * Animation that widens a panel from zero to a target width over its run, then hands sizing back
 * to wrap-content.
 */
package net.zaldavik.android;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

class FamilyViewActivity$21 extends Animation {
   public final FrameLayout layout;
   public final int initialWidth;

   public FamilyViewActivity$21(FrameLayout layout, int initialWidth) {
      this.layout = layout;
      this.initialWidth = initialWidth;
   }

   @Override
   public final void applyTransformation(float interpolatedTime, Transformation transformation) {
      FrameLayout target = this.layout;
      int width;
      // At the end the width becomes -2 (wrap-content) rather than the measured value, so later
      // content changes can resize the panel.
      if(interpolatedTime == 1.0F) {
         width = -2;
      } else {
         // Example: an initialWidth of 300 at time 0.5 gives 150, and the float product is
         // truncated to an int.
         width = (int)((float)this.initialWidth * interpolatedTime);
      }

      target.getLayoutParams().width = width;
      this.layout.requestLayout();
   }

   @Override
   public final boolean willChangeBounds() {
      // Returning true tells the framework that the animated view changes its bounds.
      return true;
   }
}
