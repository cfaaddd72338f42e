/*
 * Draws a color ranking as a row of bars on a black background, one bar per match in that match's
 * swatch color, between a top line and a baseline. setRanking stores the ranking and posts a
 * redraw, and onDraw does all its work in drawBars. Any error while drawing is caught and shown as
 * a toast, which requires an Activity context.
 */
package com.melbera.me.views;

import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Toast;

import com.melbera.me.autumn.R;
import com.melbera.me.display.UiUtils;
import com.melbera.me.palette.ColorPalette;

public class SwatchBarView extends View {

    protected ColorPalette.Ranking ranking;

    public SwatchBarView(Context context) {
        super(context);
    }

    private void updateLayout(int totalWidth, int totalHeight) {
    }

    private void drawBars(Canvas canvas) {
        if (ranking == null) {
            return;
        }

        try {
            // Bars share the width equally and the remainder is split into margins: 101 px over 3
            // matches gives 33 px bars with a 1 px left offset.
            int swatchWidth = getWidth() / ranking.count();
            int xZeroPoint = (getWidth() - (ranking.count() * swatchWidth)) / 2;
            // The bottom 20% of the height is the minimum bar; heightRange is what is left above
            // it, less 2 px for the top line.
            int yZeroPoint = (int) (getHeight() * 0.2);
            int heightRange = getHeight() - yZeroPoint - 2;

            Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
            background.setColor(Color.BLACK);
            canvas.drawRect(0, 0, getWidth(), getHeight(), background);

            Paint baseline = new Paint(Paint.ANTI_ALIAS_FLAG);
            baseline.setColor(ContextCompat.getColor(getContext(), R.color.viewfinder_bottom_line));
            baseline.setStrokeWidth(2);
            canvas.drawLine(xZeroPoint, getHeight() - yZeroPoint - 2,
                    getWidth() - xZeroPoint, getHeight() - yZeroPoint - 2,
                    baseline);
            canvas.drawLine(0, 2, getWidth(), 2, baseline);

            for (int i = 0; i < ranking.getMatches().size(); i++) {
                ColorPalette.ColorMatch match = ranking.getMatches().get(i);

                Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                fill.setColor(match.getSwatch().getColor());

                // Close matches get a bar scaled by their score.
                int barHeightPosition = yZeroPoint;
                // Matches within 0.17 get a top at heightRange * (1 - score) above the minimum, so
                // a lower score draws a taller bar: at height 100 and score 0.25, 78 * 0.75
                // truncates to 58, plus 20 is 78, giving a bar from y 22 to 100.
                if (match.getDistance() < 0.17) {
                    barHeightPosition = (int) (heightRange * (1.0 - match.getScore())) + yZeroPoint;
                }

                canvas.drawRect(xZeroPoint, getHeight() - barHeightPosition, xZeroPoint + swatchWidth, getHeight(), fill);
                xZeroPoint += swatchWidth;
            }
        } catch (Throwable t) {
            UiUtils.showToast((Activity) getContext(),
                    getContext().getString(R.string.something_went_wrong), Toast.LENGTH_LONG);
        }
    }

    public void setRanking(ColorPalette.Ranking ranking) {
        this.ranking = ranking;
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBars(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w != oldw && h != oldh) {
            updateLayout(w, h);
        }
    }
}
