/*
 * Turns horizontal flings on a view into onSwipeLeft or onSwipeRight calls that subclasses
 * override. Each touch event goes to a GestureDetector whose listener classifies flings by
 * distance and speed.
 */
package net.zaldavik.android.adapters;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
    public final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Activity activity) {
        this.gestureDetector = new GestureDetector(activity, new GestureListener());
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return this.gestureDetector.onTouchEvent(motionEvent);
    }

    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Claiming the down event lets the detector keep receiving the gesture, so a fling can be
         * recognised later.
         */
        public final boolean onDown(MotionEvent motionEvent) {
            return true;
        }

        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float y = e2.getY() - e1.getY();
                float x = e2.getX() - e1.getX();
                // A swipe must be mostly horizontal and longer than 100 px, with horizontal
                // velocity over 100; for example dx -240, dy 30 and vx -900 calls onSwipeLeft.
                if (Math.abs(x) > Math.abs(y) && Math.abs(x) > 100.0f && Math.abs(velocityX) > 100.0f) {
                    if (x > 0.0f) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    // Any exception while measuring falls through to false.
                    return true;
                }
            } catch (Exception e) {
                // a failed swipe is reported as not handled
            }
            return false;
        }
    }
}
