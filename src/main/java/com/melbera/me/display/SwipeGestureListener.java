package com.melbera.me.display;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a touch that moves at least {@link #MIN_SWIPE_DP} dp between down and up into a swipe
 * in its main direction. Subclasses override the onSwipe methods; each returns whether it
 * handled the swipe.
 */
public class SwipeGestureListener implements View.OnTouchListener {

    /** Shortest distance, in dp, that counts as a swipe. */
    public static final int MIN_SWIPE_DP = 50;

    private final float minDistance;
    private float downX;
    private float downY;

    public SwipeGestureListener(Context context) {
        minDistance = MIN_SWIPE_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Claiming the down event makes the rest of the gesture arrive here
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) >= Math.abs(dy)) {
                    if (Math.abs(dx) >= minDistance) {
                        return dx < 0 ? onSwipeLeft() : onSwipeRight();
                    }
                } else if (Math.abs(dy) >= minDistance) {
                    return dy < 0 ? onSwipeUp() : onSwipeDown();
                }
                return false;
            default:
                return false;
        }
    }

    public boolean onSwipeUp() {
        return false;
    }

    public boolean onSwipeDown() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeRight() {
        return false;
    }
}
