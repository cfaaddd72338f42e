package com.melbera.me.views;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

/**
 * A card view for items shown in a grid.
 */
public class GridItemView extends CardView {

    public GridItemView(Context context) {
        super(context);
    }

    public GridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * When the available width exceeds half of the smaller screen dimension, the height is fixed
     * to a third of that dimension.
     *
     * @param widthMeasureSpec  horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec vertical space requirements as imposed by the parent.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the shorter screen side, so the rule is the same in portrait and landscape.
        int leastDimension = Math.min(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);

        // For example, on a 1080×1920 screen, widths over 540 px get a fixed height of 360 px.
        if (MeasureSpec.getSize(widthMeasureSpec) > leastDimension / 2) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), leastDimension / 3);
        } else {
            // The width spec is also passed as the height spec, so the card is measured as if
            // bounded vertically like its width.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
