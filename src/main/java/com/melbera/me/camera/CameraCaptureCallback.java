/*
 * Passed to a camera capture session, it logs each failed capture through the owning fragment's
 * app; every other capture event keeps the default empty handling.
 */
package com.melbera.me.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;

/**
 * Reports failed still and preview captures
 */
class CameraCaptureCallback extends CameraCaptureSession.CaptureCallback {

    final ColormatchFragment fragment;

    CameraCaptureCallback(ColormatchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                CaptureFailure failure) {
        // Only the numeric failure reason is logged, as non-fatal.
        fragment.app.logError("Capture failed: " + failure.getReason(), false);
    }
}
