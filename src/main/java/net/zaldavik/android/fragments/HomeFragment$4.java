/*
 * Returns the bottom sheet to half-expanded when the user scrolls sharply toward the top of a list
 * that already shows its first item in full.
 */
package net.zaldavik.android.fragments;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class HomeFragment$4 extends RecyclerView.OnScrollListener {
    public final HomeFragment fragment;

    public HomeFragment$4(HomeFragment homeFragment) {
        super();
        this.fragment = homeFragment;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
        if (layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            // A negative dy means scrolling toward the top, and only a step larger than 44 pixels
            // counts. For example, dy -60 half-expands the sheet while -20 does nothing. The cast
            // above requires a LinearLayoutManager or a subclass of it.
            if (dy < -44) {
                fragment.sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            }
        }
    }
}
