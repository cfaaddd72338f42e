/*
 * Connects the preview TextureView to the camera. The camera opens once the surface is available
 * with that surface's size, and size changes reconfigure the preview transform. Each new preview
 * frame may trigger a still capture when the viewfinder updater asks for one.
 */
package com.melbera.me.camera;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import com.melbera.me.autumn.R;
import com.melbera.me.display.MessageDialogFragment;

/**
 * Respond to surface events
 */
class CameraSurfaceListener implements TextureView.SurfaceTextureListener {

    final ColormatchFragment fragment;

    CameraSurfaceListener(ColormatchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture,
                                          int width, int height) {
        Log.i("ColormatchFragment", "TextureView.SurfaceTextureListener.onSurfaceTextureAvailable");
        // Width and height are the new surface's size in pixels, passed on so the camera setup can
        // match it.
        fragment.openCamera(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture,
                                            int width, int height) {
        Log.i("ColormatchFragment", "TextureView.SurfaceTextureListener.onSurfaceTextureSizeChanged");
        fragment.configureTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        Log.i("ColormatchFragment", "TextureView.SurfaceTextureListener.onSurfaceTextureDestroyed");
        // Returning true lets the TextureView release the SurfaceTexture itself; no camera
        // teardown happens here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        try {
            // Runs on every preview frame, but captures only when an updater exists and its
            // shouldUpdate allows it, so the updater controls the capture rate.
            if (fragment.viewfinderUpdater != null && fragment.viewfinderUpdater.shouldUpdate()) {
                fragment.captureStillPicture();
            }
        } catch (Throwable e) {
            // Any failure stops the repeating request. Errors from stopRepeating are ignored so
            // the original failure is still logged and the dialog shown.
            if (fragment.captureSession != null) {
                try {
                    fragment.captureSession.stopRepeating();
                } catch (Throwable e1) {
                    // Ignore
                }
            }
            fragment.app.logException(e, true);
            e.printStackTrace();
            MessageDialogFragment.newInstance(fragment.getString(R.string.camera_failure)).show(
                    fragment.getFragmentManager(), "dialog");
        }
    }

}
