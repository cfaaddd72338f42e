/*
 * Draws an array of color strings as a grid of equal swatch cells, wrapping into more rows when
 * one row of nominal-size cells would overflow the width. computeGrid derives the row count,
 * column count and cell sizes from a width, and both onMeasure and onSizeChanged run it, so the
 * fields onDraw reads follow the latest width. onMeasure then sets the height to fit the rows.
 * Colors should be set before the view is measured for the grid to reflect them.
 */
package com.melbera.me.views;

import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melbera.me.autumn.R;
import com.melbera.me.palette.ColorPalette;

public class CustomPalettePreview extends View {

    /**
     * Nominal cell width in dp, multiplied by the screen density to decide how many cells fit in
     * one row.
     */
    protected int swatchSize = 24;
    /**
     * Cell height in dp; every row is this tall whatever the computed cell width.
     */
    protected int minSwatchSize = 24;
    protected float cellWidth = 0;
    protected float cellHeight = 0;
    protected int columnCount = 0;
    protected int rowCount = 0;

    protected String[] colors;

    public CustomPalettePreview(Context context) {
        super(context);
    }

    public CustomPalettePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void computeGrid(int totalWidth) {
        if (colors == null || colors.length < 1) {
            return;
        }

        cellHeight = minSwatchSize * getResources().getDisplayMetrics().density;

        rowCount = 1;
        // Wrap the swatches into more rows when they don't fit the width.
        float cellSize = swatchSize * getResources().getDisplayMetrics().density;
        if (colors.length * cellSize > totalWidth) {
            // Example at density 2, so 48 px cells: 10 colors in 300 px need 480 px, so rows =
            // ceil(10 / 6.25) = 2.
            rowCount = (int) Math.ceil(colors.length / (totalWidth / cellSize));
        }

        // Columns are the colors per row rounded up, so the last row may be partial: 10 colors
        // over 2 rows give 5, and 7 over 2 rows give (7 + 2 - 1) / 2 = 4.
        if (colors.length % rowCount == 0) {
            columnCount = colors.length / rowCount;
        } else {
            int scale = rowCount;
            columnCount = (colors.length + scale - colors.length % scale) / scale;
        }

        // Both operands are ints, so this truncates: 300 px over 7 columns gives 42 px cells and
        // leaves 6 px unused at the right.
        cellWidth = totalWidth / columnCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (colors == null || colors.length < 1) {
            return;
        }

        Paint paint = new Paint();

        ColorPalette.Swatch white = new ColorPalette.Swatch(Color.WHITE);

        int x = 0;
        int y = 0;
        for (int i = 0; i < colors.length; i++) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and
            // nothing here catches it.
            int color = Color.parseColor(colors[i]);
            ColorPalette.Swatch swatch = new ColorPalette.Swatch(color);
            ColorPalette.ColorMatch match = white.distanceTo(swatch, false);

            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(x * cellWidth, y * cellHeight, (x + 1) * cellWidth, (y + 1) * cellHeight, paint);

            // A swatch within 0.01 of white also gets a 2 px outline in the overlay color so it
            // stays visible; the Activity cast requires an Activity context.
            if (match.getDistance() < 0.01) {
                paint.setColor(ContextCompat.getColor((Activity) getContext(), R.color.mid_dark_overlay));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                canvas.drawRect(x * cellWidth, y * cellHeight, (x + 1) * cellWidth, (y + 1) * cellHeight, paint);
            }

            x++;
            // Cells advance left to right and wrap after columnCount, matching the row-major order
            // of colors.
            if (x >= columnCount) {
                x = 0;
                y++;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);

        computeGrid(totalWidth);

        // Both counts stay 0 until a non-empty color array has been measured, and until then the
        // default measurement applies.
        if (rowCount > 0 && columnCount > 0) {
            int totalHeight = (int) (rowCount * cellHeight);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        computeGrid(w);
    }

    public void setColors(String[] colors) {
        this.colors = colors;
    }
}
