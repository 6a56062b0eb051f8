/*
 * Wraps another drawable and, in right-to-left layout, draws it mirrored across its horizontal
 * center and swaps its left and right padding; in left-to-right layout it passes both through
 * unchanged.
 */
package net.zaldavik.android.fastscroller;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawableWrapperCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

@SuppressLint("RestrictedApi")
class AutoMirrorDrawable extends DrawableWrapperCompat {
    protected AutoMirrorDrawable() {
        super(null);
    }

    @Override
    public void draw(Canvas canvas) {
        boolean isRtl = DrawableCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
        if (isRtl) {
            // Flips around the bounds' center: with bounds 0 to 40 the pivot is 20, so a point at
            // 10 is drawn at 30. Applying the same flip again after drawing restores the canvas.
            float x = getBounds().exactCenterX();
            // scale -1f at x-axis
            canvas.scale(-1f, 1f, x, 0f /* ignored */);
            super.draw(canvas);
            // reset scale
            canvas.scale(-1f, 1f, x, 0f /* ignored */);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public boolean getPadding(Rect padding) {
        boolean result = super.getPadding(padding);
        boolean isRtl = DrawableCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
        if (isRtl) {
            // swap paddings
            int temp = padding.left;
            padding.left = padding.right;
            padding.right = temp;
        }
        return result;
    }

    @Override
    public boolean onLayoutDirectionChanged(int layoutDirection) {
        // Returning true reports that the drawable's appearance changed and it must be redrawn.
        super.onLayoutDirectionChanged(layoutDirection);
        // re-calculate on RTL/LTR change
        return true;
    }

    @Override
    public boolean isAutoMirrored() {
        return true;
    }
}
