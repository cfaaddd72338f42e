package com.melbera.me.camera;

import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {

    final ColormatchFragment fragment;

    ImageAvailableHandler(ColormatchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Log.i("ColormatchFragment", "onImageAvailable - callback");
        // Each callback takes the next image. It is handed on only when an updater exists, and
        // closed here otherwise.
        Image image = reader.acquireNextImage();
        if (fragment.viewfinderUpdater != null) {
            fragment.viewfinderUpdater.processImage(image);
        } else {
            image.close();
        }
    }

}
