/*
 * Provides static helpers for camera frames whose outputs can feed one another. imageToByteArray
 * packs the cropped planes of a YUV_420_888 Image into one NV21 array, and yuvToBitmap turns such
 * an array into an ARGB bitmap. averageColorAt maps a view touch point into the landscape frame
 * for the display rotation and averages a square of pixels there. buildFitMatrix gives the
 * TextureView transform for showing the preview.
 */
package com.melbera.me.display;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Conversions and sampling of camera frames.
 */
public final class ImageUtils {

    /** Y, then interleaved V and U. */
    public static final int COLOR_FORMAT_NV21 = 2;

    /**
     * No instances; every member is static.
     */
    private ImageUtils() {
    }

    /**
     * Copies the crop rectangle of a YUV_420_888 image into one array, laid out as
     * {@link #COLOR_FORMAT_NV21}, the only layout asked for.
     */
    public static byte[] imageToByteArray(Image image, int colorFormat) throws ImageConversionException {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new ImageConversionException("Unsupported image format: " + image.getFormat());
        }
        if (colorFormat != COLOR_FORMAT_NV21) {
            throw new ImageConversionException("Unsupported color format: " + colorFormat);
        }
        Rect crop = image.getCropRect();
        int width = crop.width();
        int height = crop.height();
        int ySize = width * height;
        // Each chroma plane is half size in both directions. For example, a 640x480 crop gives
        // ySize 307200 and chromaSize 76800, so the array holds 460800 bytes.
        int chromaSize = (width / 2) * (height / 2);
        byte[] data = new byte[ySize + 2 * chromaSize];
        Image.Plane[] planes = image.getPlanes();
        // Plane 0 is Y, plane 1 U and plane 2 V in YUV_420_888, so U (i == 1) lands on odd offsets
        // and V on even ones after the Y block.
        for (int i = 0; i < 3; i++) {
            int offset;
            int step;
            if (i == 0) {
                offset = 0;
                step = 1;
            } else {
                // NV21 puts V first: V at even offsets, U at odd ones
                offset = i == 1 ? ySize + 1 : ySize;
                step = 2;
            }
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // For chroma, the shift halves the plane size and also the crop origin.
            int shift = i == 0 ? 0 : 1;
            int planeWidth = width >> shift;
            int planeHeight = height >> shift;
            // Byte index of the crop's top-left sample. The row stride can be larger than the
            // width because of padding, so each row start is computed from it.
            int start = rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift);
            for (int row = 0; row < planeHeight; row++) {
                int rowStart = start + row * rowStride;
                // A bulk copy is possible only for the tightly packed Y plane. Interleaved or
                // chroma samples are read one by one.
                if (pixelStride == 1 && step == 1) {
                    buffer.position(rowStart);
                    buffer.get(data, offset, planeWidth);
                    offset += planeWidth;
                } else {
                    for (int col = 0; col < planeWidth; col++) {
                        // An absolute get, so the buffer position set by the bulk path never
                        // matters here.
                        data[offset] = buffer.get(rowStart + col * pixelStride);
                        offset += step;
                    }
                }
            }
        }
        return data;
    }

    /**
     * Converts an NV21 frame to an ARGB_8888 bitmap with RenderScript.
     */
    public static Bitmap yuvToBitmap(RenderScript rs, byte[] nv21, int width, int height)
            throws ImageConversionException {
        try {
            // U8_4 is the four-byte RGBA element that the ARGB_8888 output allocation needs.
            ScriptIntrinsicYuvToRGB script = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
            // The input is a flat byte allocation the size of the array. width and height must
            // describe the same frame that produced nv21.
            Allocation in = Allocation.createSized(rs, Element.U8(rs), nv21.length);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Allocation out = Allocation.createFromBitmap(rs, bitmap);
            in.copyFrom(nv21);
            script.setInput(in);
            script.forEach(out);
            // Results are copied back into the bitmap before the allocations are destroyed.
            out.copyTo(bitmap);
            in.destroy();
            out.destroy();
            script.destroy();
            return bitmap;
        } catch (RSRuntimeException e) {
            // RenderScript failures become the checked exception, with the cause kept.
            throw new ImageConversionException("YUV to RGB conversion failed: " + e.getMessage(), e);
        }
    }

    /**
     * Averages the colour of the sampleSize square around the view point (x, y). The frame is in
     * the sensor's landscape orientation; the view shows it turned for displayRotation.
     */
    public static int averageColorAt(int displayRotation, Bitmap frame, int viewWidth, int viewHeight,
                                     int x, int y, int sampleSize) throws ImageConversionException {
        // A zero size would divide by zero in every mapping below.
        if (viewWidth <= 0 || viewHeight <= 0) {
            throw new ImageConversionException("View has no size: " + viewWidth + "x" + viewHeight);
        }
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        // Long arithmetic keeps products like x * frameWidth from overflowing int.
        long fx;
        long fy;
        switch (displayRotation) {
            case Surface.ROTATION_90:
                // Landscape, same orientation as the sensor
                fx = (long) x * frameWidth / viewWidth;
                fy = (long) y * frameHeight / viewHeight;
                break;
            case Surface.ROTATION_180:
                // Reverse portrait: the view's y runs against the frame's x
                fx = (long) (viewHeight - y) * frameWidth / viewHeight;
                fy = (long) x * frameHeight / viewWidth;
                break;
            case Surface.ROTATION_270:
                // Reverse landscape: both axes run backwards
                fx = (long) (viewWidth - x) * frameWidth / viewWidth;
                fy = (long) (viewHeight - y) * frameHeight / viewHeight;
                break;
            default:
                // Portrait with the sensor at 90 degrees: the view's y is the frame's x
                fx = (long) y * frameWidth / viewHeight;
                fy = (long) (viewWidth - x) * frameHeight / viewWidth;
                break;
        }
        // Points on the far edge map exactly onto the frame size and are rejected. For example, x
        // == 0 in portrait gives fy == frameHeight.
        if (fx < 0 || fx >= frameWidth || fy < 0 || fy >= frameHeight) {
            throw new ImageConversionException("Point (" + x + ", " + y + ") maps to (" + fx + ", " + fy
                    + "), outside the " + frameWidth + "x" + frameHeight + " frame");
        }
        // A sampleSize of zero or less is treated as one pixel.
        int size = Math.max(1, sampleSize);
        int left = Math.max(0, (int) fx - size / 2);
        int top = Math.max(0, (int) fy - size / 2);
        // The square is clipped to the frame. For example, size 5 at fx = 1 gives left 0 and right
        // 4, so 4 columns. Since fx lies inside the frame, w and h are at least 1, so n below is
        // never zero.
        int right = Math.min(frameWidth, (int) fx - size / 2 + size);
        int bottom = Math.min(frameHeight, (int) fy - size / 2 + size);
        int w = right - left;
        int h = bottom - top;
        int[] pixels = new int[w * h];
        // A stride of w packs the region into pixels row after row.
        frame.getPixels(pixels, 0, w, left, top, w, h);
        long r = 0;
        long g = 0;
        long b = 0;
        for (int pixel : pixels) {
            r += Color.red(pixel);
            g += Color.green(pixel);
            b += Color.blue(pixel);
        }
        int n = pixels.length;
        // The averages are truncated, and alpha is dropped, so the result is opaque.
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }

    /**
     * The TextureView transform that fills the view with a camera preview of the given size,
     * turned for displayRotation.
     */
    public static Matrix buildFitMatrix(int displayRotation, int viewWidth, int viewHeight,
                                        int previewWidth, int previewHeight) {
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped so the buffer rectangle has the shape of the landscape
        // preview turned upright.
        RectF bufferRect = new RectF(0, 0, previewHeight, previewWidth);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // Only the landscape rotations are scaled. ROTATION_0 returns the identity matrix.
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio makes the preview cover the whole view, cropping what overflows.
            float scale = Math.max((float) viewHeight / previewHeight, (float) viewWidth / previewWidth);
            matrix.postScale(scale, scale, centerX, centerY);
            // With ROTATION_90 = 1 and ROTATION_270 = 3, the angle is -90 or 90 degrees.
            matrix.postRotate(90 * (displayRotation - 2), centerX, centerY);
        } else if (displayRotation == Surface.ROTATION_180) {
            // Upside-down portrait only needs a half turn about the centre, with no scaling.
            matrix.postRotate(180, centerX, centerY);
        }
        return matrix;
    }
}
