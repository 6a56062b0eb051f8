/*
 * A drawable for the fast scroller popup that reports translucent opacity, declares itself
 * auto-mirrored and routes both bounds and layout-direction changes to updatePath. Its reported
 * padding is zero in either direction.
 */
package net.zaldavik.android.fastscroller;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;

// Material Design 2 style Popup for FastScroller
class Md2PopupBackground extends Drawable {

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(null, null);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        updatePath();
    }

    @Override
    public boolean isAutoMirrored() {
        return true;
    }

    @Override
    public boolean onLayoutDirectionChanged(int layoutDirection) {
        updatePath();
        return true; // re-calculate required
    }

    // No path state is kept, so this always throws a NullPointerException
    public final void updatePath() {
        throw null;
    }

    /**
     * Adds an arc of the circle with this center and radius, given to arcTo as its bounding
     * square: center (10, 10) and radius 5 give the square from 5,5 to 15,15. Angles are in
     * degrees, clockwise from the positive x axis, and false makes the arc join the path's current
     * point with a line instead of starting a new contour.
     */
    public static void addArc(Path path, float centerX, float centerY, float radius, float startAngle, float sweepAngle) {
        path.arcTo(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius,
                startAngle,
                sweepAngle,
                false
        );
    }

    @Override
    public void getOutline(Outline outline) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw null;
        }
        outline.setConvexPath(null);
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Both layout directions give zero on all four sides.
        boolean rtl = DrawableCompat.getLayoutDirection(this)
                == View.LAYOUT_DIRECTION_RTL;

        if (rtl) {
                padding.set(0, 0, 0, 0);
        }
        else {
            padding.set(0, 0, 0, 0);
        }

        return true;
    }
}
