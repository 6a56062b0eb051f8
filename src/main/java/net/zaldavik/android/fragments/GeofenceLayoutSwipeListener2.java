/*
 * Another OnSwipeTouchListener subclass built with null; its right and left swipe callbacks are
 * empty, so swipes change nothing.
 */
package net.zaldavik.android.fragments;

import net.zaldavik.android.adapters.OnSwipeTouchListener;

class GeofenceLayoutSwipeListener2 extends OnSwipeTouchListener {
    protected GeofenceLayoutSwipeListener2() {
        super(null);
    }

    @Override
    public void onSwipeRight() {
    }

    @Override
    public void onSwipeLeft() {
    }

}
