package com.melbera.me.camera;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;

import com.melbera.me.activities.SwatchActivity;
import com.melbera.me.display.SwipeGestureListener;

/**
 * Swipes on the full-screen swatch: up and down pass the expanded or collapsed state to
 * bottomSheet.setState, and left and right open the next or previous swatch.
 */
class SwatchSwipeListener extends SwipeGestureListener {
    final SwatchFragment fragment;

    SwatchSwipeListener(final SwatchFragment fragment, final Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public boolean onSwipeDown() {
        fragment.bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        return true;
    }

    @Override
    public boolean onSwipeLeft() {
        // A null neighbour means a single-swatch palette. The swipe is ignored but still reported
        // as handled.
        if (fragment.nextColor != null) {
            fragment.openSwatch(fragment.nextColor, SwatchActivity.Transition.SLIDE_NEXT);
        }
        return true;
    }

    @Override
    public boolean onSwipeRight() {
        if (fragment.previousColor != null) {
            fragment.openSwatch(fragment.previousColor, SwatchActivity.Transition.SLIDE_PREV);
        }
        return true;
    }

    @Override
    public boolean onSwipeUp() {
        fragment.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        return true;
    }
}
