/*
 * Stops any enclosing parent from intercepting the gesture, passes the event to the view's own
 * handling and reports the event as consumed.
 */
package net.zaldavik.android.fragments;

import android.view.MotionEvent;
import android.view.View;

class HomeFragment$2 implements View.OnTouchListener {
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        view.getParent().requestDisallowInterceptTouchEvent(true);
        view.onTouchEvent(motionEvent);
        return true;
    }
}
