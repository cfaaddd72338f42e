/*
 * Reacts to capture session state and keeps fragment.sessionLock in step with whether the session
 * is busy. A configured session is stored and starts the repeating preview, unless the camera was
 * already closed. Becoming active takes the lock, while becoming ready or closing releases it, so
 * CameraCloseRunnable's bounded wait on the lock can tell when the session is idle. A failed
 * configuration shows a no-preview dialog.
 */
package com.melbera.me.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.util.Log;

import com.melbera.me.autumn.R;
import com.melbera.me.display.MessageDialogFragment;

/**
 * Establish capture session
 */
class CaptureSessionCallback extends CameraCaptureSession.StateCallback {

    final ColormatchFragment fragment;

    CaptureSessionCallback(ColormatchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        Log.i("ColormatchFragment", "onConfigured");
        // The camera is already closed
        if (null == fragment.cameraDevice) {
            // Returns without storing the session or touching the lock.
            return;
        }

        // When the session is ready, we start displaying the preview.
        fragment.captureSession = session;
        try {
            // The lock is released before the repeating preview starts; onActive takes it again
            // once requests run.
            fragment.sessionLock.release();
            fragment.startRepeatingPreview();
        } catch (CameraAccessException e) {
            fragment.app.logException(e, true);
            e.printStackTrace();
            MessageDialogFragment.newInstance(fragment.getString(R.string.no_camera_preview)).show(
                    fragment.getFragmentManager(), "dialog");
        } catch (IllegalStateException e) {
            // An IllegalStateException, such as from a session already closed, is only logged and
            // shows no dialog.
            Log.e("ColormatchFragment", "Failed to init camera", e);
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        fragment.app.logError("Preview configuration failed", true);
        MessageDialogFragment.newInstance(
                fragment.getString(R.string.no_camera_preview)
        ).show(fragment.getFragmentManager(), "dialog");
    }

    @Override
    public void onReady(CameraCaptureSession session) {
        // Session is idle again, free the lock
        fragment.sessionLock.release();
    }

    @Override
    public void onActive(CameraCaptureSession session) {
        try {
            // Blocks the callback thread until the lock is free. On interruption the lock is not
            // taken and the session goes on without it.
            fragment.sessionLock.acquire();
        } catch (InterruptedException e) {
            // Ignore
        }
    }

    @Override
    public void onClosed(CameraCaptureSession session) {
        Log.i("ColormatchFragment", "Capture session closed");
        // Releasing on close means a pending close never waits on a session that is gone.
        fragment.sessionLock.release();
    }

}
