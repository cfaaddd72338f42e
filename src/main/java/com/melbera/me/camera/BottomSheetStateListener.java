package com.melbera.me.camera;

import android.support.design.widget.BottomSheetBehavior;
import android.view.View;

/**
 * A callback listener for a {@link BottomSheetBehavior} object, which will update the enclosing
 * fragments's state when the bottom sheet has settled
 *
 */
class BottomSheetStateListener extends BottomSheetBehavior.BottomSheetCallback {
    final SwatchFragment fragment;

    BottomSheetStateListener(final SwatchFragment fragment) {
        super();
        this.fragment = fragment;
    }

    // The callback function which gets called when the bottom sheet changes its state.
    @Override
    public void onStateChanged(View bottomSheet, int newState) {


        // Only settled expanded or collapsed states are recorded. Dragging, settling and hidden
        // states leave bottomSheetState unchanged, so it always holds the last resting position.
        switch (newState) {
            case BottomSheetBehavior.STATE_EXPANDED:
                fragment.bottomSheetState = BottomSheetBehavior.STATE_EXPANDED;
                break;

            case BottomSheetBehavior.STATE_COLLAPSED:
                fragment.bottomSheetState = BottomSheetBehavior.STATE_COLLAPSED;
                break;

            default:
                return;
        }
    }

    // Called when the bottom sheet is being dragged.
    @Override
    public void onSlide(View bottomSheet, float slideOffset) {
    }
}
