/*
 * Snaps the fragment's bottom sheet between its collapsed, half-expanded and expanded stops, and
 * fades the top and detail panels in step with it. onStateChanged records the last settled stop in
 * fragment.pendingSheetState. While the sheet settles, onSlide reads that value to choose which
 * neighbouring stop to force and which panel animation to start. The animators' end listeners then
 * finish each transition by setting visibility and offset.
 */
package net.zaldavik.android.fragments;

import android.util.Log;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import net.zaldavik.android.monitor.util.LogWriter;

class HomeFragment$3 extends BottomSheetBehavior.BottomSheetCallback {

    public final HomeFragment fragment;

    public HomeFragment$3(HomeFragment homeFragment) {
        super();
        this.fragment = homeFragment;
    }

    /**
     * slideOffset follows the library's scale: 0 at the collapsed height and 1 when fully
     * expanded, so the thresholds below are fractions of that range.
     */
    @Override
    public void onSlide(View bottomSheet,
                        float slideOffset) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "onSlide >>>>> slideOffset :: " + " " + slideOffset + "bottomSheetState :: " +
                    fragment.sheetBehavior.getState());
        }
        // A drag back down to offset 0 from a half-expanded or expanded stop calls collapseSheet.
        // This check runs before the settling check because the state here is dragging.
        if (slideOffset == 0f &&
                fragment.sheetBehavior.getState() == BottomSheetBehavior.STATE_DRAGGING && fragment.pendingSheetState != BottomSheetBehavior.STATE_COLLAPSED) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "onSlide >>>>> collapsed bottomSheetState :: " + " " + fragment.pendingSheetState);
            }
            fragment.collapseSheet();
        }
        // Everything below reacts only while the sheet is settling and depends on the stop it last
        // rested at.
        if (fragment.sheetBehavior.getState() != BottomSheetBehavior.STATE_SETTLING) {
            return;
        }
        if (fragment.pendingSheetState == BottomSheetBehavior.STATE_COLLAPSED) {
            // When leaving collapsed, any settle past 0.1 is pushed to half-expanded; for example,
            // an offset of 0.15 calls halfExpandSheet.
            if (slideOffset >= 0.1) {
                fragment.halfExpandSheet();
            }
        } else if (fragment.pendingSheetState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
            // From half-expanded, settling at or below 0.2 collapses and settling at or above 0.7
            // expands. An offset in between, such as 0.5, forces nothing.
            if (slideOffset <= 0.2) {
                // The panels are faded back in only when both are gone, which is the case after an
                // earlier expand hid them.
                if (fragment.topPanel.getVisibility() == View.GONE && fragment.detailPanel.getVisibility() == View.GONE) {
                    fragment.topPanel.animate().translationY(0).alpha(1).setDuration(300).setListener(new HomeFragment$3$1(this));
                    fragment.detailPanel.animate().translationY(0).alpha(1).setDuration(300).setListener(new HomeFragment$3$2(this));

                }
                fragment.collapseSheet();
            } else if (slideOffset >= 0.7) {
                // Fading to alpha 0 keeps the panels in layout until their end listeners mark them
                // gone after the 300 ms fade.
                fragment.topPanel.animate().alpha(0).setDuration(300).setListener(new HomeFragment$3$3(this));
                fragment.detailPanel.animate().alpha(0).setDuration(300).setListener(new HomeFragment$3$4(this));
                fragment.expandSheet();
            }
        } else if (fragment.pendingSheetState == BottomSheetBehavior.STATE_EXPANDED) {
            // Any settle from expanded to 0.7 or below returns the sheet to half-expanded and
            // brings both panels back, without the both-gone check used above.
            if (slideOffset <= 0.7) {
                fragment.topPanel.animate().translationY(0).alpha(1).setDuration(300).setListener(new HomeFragment$3$5(this));
                fragment.detailPanel.animate().translationY(0).alpha(1).setDuration(300).setListener(new HomeFragment$3$6(this));
                fragment.halfExpandSheet();
            }
        }
    }

    /**
     * Only the three resting stops are recorded. Dragging, settling and hidden leave
     * pendingSheetState at the last stop, which is the value onSlide compares against.
     */
    @Override
    public void onStateChanged(View bottomSheet, int newState) {
        switch (newState) {
            case BottomSheetBehavior.STATE_COLLAPSED :
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "onStateChanged >>>>> STATE_COLLAPSED");
                }
                fragment.pendingSheetState = BottomSheetBehavior.STATE_COLLAPSED;
                break;
            case BottomSheetBehavior.STATE_HALF_EXPANDED:
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "onStateChanged >>>>> STATE_HALF_EXPANDED");
                }
                fragment.pendingSheetState = BottomSheetBehavior.STATE_HALF_EXPANDED;
                break;
            case BottomSheetBehavior.STATE_EXPANDED:
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "onStateChanged >>>>> STATE_EXPANDED");
                }
                fragment.pendingSheetState = BottomSheetBehavior.STATE_EXPANDED;
                break;
        }
    }
}
