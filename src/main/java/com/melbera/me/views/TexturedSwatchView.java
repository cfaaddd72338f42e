/*
 * Paints a rectangle in one swatch color and, when a fabric image is given, tiles that image over
 * it as a texture. setColorAndFabric stores both, loads the image into a repeating drawable and
 * requests a redraw. onDraw fills the color and then draws the drawable at the full view size.
 * Errors in either step are caught and shown as a toast, so the context must be an Activity.
 */
package com.melbera.me.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melbera.me.autumn.R;
import com.melbera.me.display.UiUtils;
import com.melbera.me.palette.BitmapLoader;
import com.melbera.me.palette.ColorPalette;
import com.melbera.me.palette.ImageResource;

public class TexturedSwatchView extends FrameLayout {

    private ColorPalette.Swatch color;
    private ImageResource fabric;
    private BitmapDrawable fabricDrawable;

    public TexturedSwatchView(Context context) {
        super(context);
        // A FrameLayout skips onDraw unless this flag is cleared, so both constructors clear it.
        setWillNotDraw(false);
    }

    public TexturedSwatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    private void updateLayout(int totalWidth, int totalHeight) {
    }

    public void setColorAndFabric(ColorPalette.Swatch swatch, ImageResource fabricResource) {
        try {
            this.color = swatch;
            this.fabric = fabricResource;

            // A null fabric clears any earlier texture so only the color is drawn. If loading
            // throws, the new swatch and fabric are already stored while the earlier drawable
            // remains.
            if (this.fabric != null) {
                Bitmap fabricImage = BitmapLoader.loadBitmap(getContext(), fabric);
                fabricDrawable = new BitmapDrawable(getResources(), fabricImage);
                // Repeat tiling lays the bitmap at its own size across the bounds instead of
                // stretching it, and filtering smooths it when it is scaled.
                fabricDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                fabricDrawable.setFilterBitmap(true);
            } else {
                fabricDrawable = null;
            }

            // Unlike postInvalidate, invalidate must be called on the UI thread.
            invalidate();
        } catch (Throwable t) {
            UiUtils.showToast((Activity) getContext(),
                    getContext().getString(R.string.something_went_wrong), Toast.LENGTH_LONG);
        }
    }

    public ImageResource getFabric() {
        return fabric;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /*
        Fills the view with the swatch color and tiles the fabric texture on top.
         */

        if (color == null) {
            // Without a swatch nothing is drawn, even when a fabric texture is set.
            return;
        }

        try {
            Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            colorPaint.setColor(color.getColor());
            canvas.drawRect(0, 0, getWidth(), getHeight(), colorPaint);

            if (fabricDrawable != null) {
                // The bounds are set on every draw so the texture covers the current size.
                fabricDrawable.setBounds(0, 0, getWidth(), getHeight());
                fabricDrawable.draw(canvas);
            }
        } catch (Throwable t) {
            UiUtils.showToast((Activity) getContext(),
                    getContext().getString(R.string.something_went_wrong), Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w != oldw && h != oldh) {
            updateLayout(w, h);
        }
    }
}
