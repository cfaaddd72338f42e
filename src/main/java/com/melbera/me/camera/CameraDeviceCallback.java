/*
 * Follows the camera device lifecycle for the color-match fragment. An opened device is stored on
 * the fragment and the preview session is created. On disconnect or error the device is closed and
 * the fragment's reference cleared; an error is also logged and shown as a camera-failure dialog.
 */
package com.melbera.me.camera;

import android.hardware.camera2.CameraDevice;
import android.util.Log;

import com.melbera.me.autumn.R;
import com.melbera.me.display.MessageDialogFragment;

/**
 * Handle camera lifecycle
 */
class CameraDeviceCallback extends CameraDevice.StateCallback {

    final ColormatchFragment fragment;

    CameraDeviceCallback(ColormatchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onOpened(CameraDevice device) {
        Log.i("ColormatchFragment", "CameraDevice.StateCallback.onOpened");
        // Must be set before the session is created, because CaptureSessionCallback.onConfigured
        // returns early while cameraDevice is null.
        fragment.cameraDevice = device;
        fragment.createCameraPreviewSession();
    }

    @Override
    public void onDisconnected(CameraDevice device) {
        Log.i("ColormatchFragment", "CameraDevice.StateCallback.onDisconnected");
        device.close();
        // With the reference cleared, a session configured later is ignored by onConfigured.
        fragment.cameraDevice = null;
    }

    @Override
    public void onError(CameraDevice device, int error) {
        Log.i("ColormatchFragment", "CameraDevice.StateCallback.onError");
        device.close();
        fragment.cameraDevice = null;
        // The platform's numeric error code is logged as-is.
        fragment.app.logError("Camera error: " + error, true);
        MessageDialogFragment.newInstance(fragment.getString(R.string.camera_failure)).show(
                fragment.getFragmentManager(), "dialog");
    }

    @Override
    public void onClosed(CameraDevice device) {
        Log.i("ColormatchFragment", "CameraDevice.StateCallback.onClosed");
    }

}
