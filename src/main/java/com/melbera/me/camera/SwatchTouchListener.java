/*
 * Opens the swatch screen for the current color name, with a fade-in, when a touch goes down
 * inside the crosshair overlay.
 */
package com.melbera.me.camera;

import android.view.MotionEvent;
import android.view.View;

import com.melbera.me.activities.SwatchActivity;

/**
 * Touch swatches
 */
class SwatchTouchListener implements View.OnTouchListener {

    final ColormatchFragment fragment;

    SwatchTouchListener(ColormatchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (fragment.viewfinderUpdater == null) {
            // With no updater the touch is consumed and nothing launches.
            return true;
        }
        // Launch swatch activity when a touch goes down on the crosshair
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && fragment.overlayView.containsPoint(event.getX(), event.getY())) {
            SwatchActivity.launch(
                fragment.getActivity(),
                fragment.viewfinderUpdater.getCurrentColorName(),
                SwatchActivity.Transition.FADE_IN
            );
        }
        // Returns false even after launching, so the event is not consumed and normal view
        // handling still runs.
        return false;
    }

}
