/*
 * Turns one captured YUV frame into the viewfinder's color readout. It converts the frame to a
 * bitmap, averages the colors around the crosshair center mapped into the frame, and ranks that
 * color against the active palette. The results are stored on the owning ViewfinderUpdater. It
 * then updates the crosshair overlay and the bottom palette chips, and posts a PreviewTextRunnable
 * for the color name. Conversion errors are only logged; any other failure stops the repeating
 * capture and is reported.
 */
package com.melbera.me.camera;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.util.Log;

import com.melbera.me.display.ImageConversionException;
import com.melbera.me.display.ImageUtils;
import com.melbera.me.palette.ColorPalette;

/**
 * Processes one captured camera frame
 */
class FrameProcessRunnable implements Runnable {

    final ColormatchFragment.ViewfinderUpdater owner;
    final byte[] frame;
    final int width;
    final int height;
    final int rotation;

    FrameProcessRunnable(
            ColormatchFragment.ViewfinderUpdater owner,
            byte[] frame, int width, int height, int rotation) {
        this.owner = owner;
        this.frame = frame;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    @Override
    public void run() {
        try {
            // The crosshair center is relative to outerView, so outerView's left and top are added
            // to express it in the container that textureView's width and height describe.
            Log.i("ColormatchFragment", "onImageAvailable - runnable");

            // Run RenderScript
            Bitmap frameBitmap = ImageUtils.yuvToBitmap(owner.renderScript, frame, width, height);
            // Center of the crosshair in view container, in view coordinates
            Point viewCenter = owner.fragment.overlayView.getViewCenter();
            // Map to bitmap coordinates
            owner.frameColor = ImageUtils.averageColorAt(
                    rotation,
                    frameBitmap,
                    owner.fragment.textureView.getWidth(),
                    owner.fragment.textureView.getHeight(),
                    owner.fragment.outerView.getLeft() + viewCenter.x,
                    owner.fragment.outerView.getTop() + viewCenter.y, owner.hotspotSize
            );
            // Find nearest palette color
            ColorPalette palette = owner.fragment.app.getActivePalette();
            // The ranking is kept on the owner as the latest result and is also handed to the
            // bottom palette view below.
            owner.lockedColorSource = palette.rank(owner.frameColor);
            ColorPalette.ColorMatch lockedMatch = owner.lockedColorSource.getBest();
            // With a locked color name, the shown match is the distance from the locked color to
            // the current frame's swatch, not the best palette match.
            if (owner.lockedColorName != null) {
                ColorPalette.Swatch curSwatch = new ColorPalette.Swatch(owner.frameColor);
                lockedMatch = owner.lockedColorName.distanceTo(curSwatch, true);
            }
            // Updates crosshair color
            owner.fragment.overlayView.configure(
                    owner.frameColor,
                    lockedMatch,
                    owner.fragment.viewfinderUpdater.getLockState() == ColormatchFragment.LockState.LOCKED
            );
            // Shows text name under reticle
            String curText = lockedMatch.getSwatch().getDisplayName();
            // Update chips in background
            owner.fragment.bottomPaletteView.setRanking(
                owner.lockedColorSource
            );
            // The text is posted to the view rather than set from this runnable.
            owner.fragment.colorNameView.post(new PreviewTextRunnable(this, curText));
            // Timestamp and processing flag change only after a fully processed frame; on any
            // exception they keep their previous values.
            owner.lastUpdateTime = System.currentTimeMillis();
            owner.processing = true;
        } catch (ImageConversionException e) {
            // A conversion failure is only logged, and the preview keeps repeating.
            owner.fragment.app.logError(e.getMessage(), false);
            e.printStackTrace();
        } catch (Throwable e) {
            // Other failures stop the repeating request to halt further frames. Only
            // CameraAccessException from stopRepeating is swallowed.
            if (owner.fragment.captureSession != null) {
                try {
                    owner.fragment.captureSession.stopRepeating();
                } catch (CameraAccessException e1) {
                    // Ignore
                }
            }
            owner.fragment.app.logException(e, true);
            e.printStackTrace();
        }
    }
}
