/*
 * Animation that shrinks a panel from its starting width towards zero, then hides it.
 */
package net.zaldavik.android;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

class FamilyViewActivity$22 extends Animation {
   public final FrameLayout layout;
   public final int initialWidth;

   public FamilyViewActivity$22(FrameLayout layout, int initialWidth) {
      this.layout = layout;
      this.initialWidth = initialWidth;
   }

   @Override
   public final void applyTransformation(float interpolatedTime, Transformation transformation) {
      // At time 1 the panel is set to GONE (8) instead of width 0, and its layout width stays at
      // the last value applied.
      if(interpolatedTime == 1.0F) {
         this.layout.setVisibility(8);
      } else {
         ViewGroup.LayoutParams params = this.layout.getLayoutParams();
         int fullWidth = this.initialWidth;
         int shrunk = (int)((float)this.initialWidth * interpolatedTime);
         // Example: an initialWidth of 300 at time 0.25 gives 300 - 75 = 225, with the float
         // product truncated before the subtraction.
         params.width = fullWidth - shrunk;
         this.layout.requestLayout();
      }
   }

   @Override
   public final boolean willChangeBounds() {
      // True tells the framework that the view's bounds change during the animation.
      return true;
   }
}
