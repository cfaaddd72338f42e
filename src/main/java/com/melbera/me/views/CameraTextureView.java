package com.melbera.me.views;

import android.content.Context;
import android.view.TextureView;

/**
 * A TextureView that keeps the aspect ratio set by {@link #setAspectRatio(int, int)}.
 */
public class CameraTextureView extends TextureView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public CameraTextureView(Context context) {
        super(context);
    }

    /**
     * Sets the width to height ratio to keep; only the ratio of the two values matters.
     */
    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width < height * ratioWidth / ratioHeight) {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}
