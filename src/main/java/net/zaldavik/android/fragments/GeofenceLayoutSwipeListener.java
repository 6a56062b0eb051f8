/*
 * OnSwipeTouchListener subclass built with null whose onSwipeRight and onSwipeLeft do nothing, so
 * swipes trigger no action.
 */
package net.zaldavik.android.fragments;

import net.zaldavik.android.adapters.OnSwipeTouchListener;

class GeofenceLayoutSwipeListener extends OnSwipeTouchListener {
    protected GeofenceLayoutSwipeListener() {
        super(null);
    }

    @Override
    public void onSwipeRight() {
    }

    @Override
    public void onSwipeLeft() {
    }

}
