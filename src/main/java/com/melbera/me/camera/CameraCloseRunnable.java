package com.melbera.me.camera;

import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Background close task logic
 */
class CameraCloseRunnable implements Runnable {

    final ColormatchFragment fragment;

    CameraCloseRunnable(ColormatchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        boolean acquired = false;
        try {
            // Wait for it to be available
            acquired = fragment.sessionLock.tryAcquire(
                    150L,
                    TimeUnit.MILLISECONDS
            );
            // The wait above is bounded to 150 ms, so closing goes ahead even if the session
            // never became idle.
            try {
                fragment.cameraDevice.close();
            } catch (Throwable e1) {
                // Go on
            }
            fragment.stopBackgroundThread();
            if (fragment.imageReader != null) {
                fragment.imageReader.close();
            }
        } catch (Throwable e) {
            fragment.app.logException(e, false);
            e.printStackTrace();
            Log.e("ColormatchFragment", "Failed to close camera");
        } finally {
            fragment.captureSession = null;
            fragment.cameraDevice = null;
            fragment.imageReader = null;
            // Both locks are released on every path, including failures; the session lock only
            // when the wait above took it.
            if (acquired) fragment.sessionLock.release();
            fragment.cameraOpenCloseLock.release();
        }
    }

}
