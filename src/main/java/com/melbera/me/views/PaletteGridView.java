package com.melbera.me.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.GridLayoutAnimationController;

/**
 * Views with this class work just like regular RecyclerViews, but with animation added on child
 * positions to simulate a more traditional grid control.
 */
public class PaletteGridView extends RecyclerView {

    public PaletteGridView(Context context) {
        super(context);
    }

    public PaletteGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaletteGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
        // With no adapter or no grid layout manager, the default list animation parameters apply.
        if (getAdapter() == null || !(getLayoutManager() instanceof GridLayoutManager)) {
            super.attachLayoutAnimationParameters(child, params, index, count);
            return;
        }

        // Parameters already on the child are reused, so each child allocates them only once.
        GridLayoutAnimationController.AnimationParameters animationParams = (GridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;
        if (animationParams == null) {
            animationParams = new GridLayoutAnimationController.AnimationParameters();
            params.layoutAnimationParameters = animationParams;
        }
        GridLayoutManager layoutManager = (GridLayoutManager) getLayoutManager();

        int columns = layoutManager.getSpanCount();
        animationParams.count = count;
        animationParams.index = index;
        animationParams.columnsCount = columns;
        // A partial last row counts as a row; 10 items in 3 columns give 4 rows.
        animationParams.rowsCount = (count + columns - 1) / columns;

        // Grid positions are counted back from the last item.
        int invertedIndex = count - 1 - index;
        // Example, 10 items in 3 columns: index 9 gives column 2, row 3; index 7 gives inverted
        // index 2, column 0, row 3.
        animationParams.column = columns - 1 - (invertedIndex % columns);
        animationParams.row = animationParams.rowsCount - 1
                - invertedIndex / columns;

    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        // Checked when the manager is set, so the grid path above applies whenever an adapter is
        // present.
        if (!(layoutManager instanceof GridLayoutManager)) {
            throw new ClassCastException(
                    "You should only use a GridLayoutManager with GridRecyclerView.");
        }

        super.setLayoutManager(layoutManager);
    }
}
