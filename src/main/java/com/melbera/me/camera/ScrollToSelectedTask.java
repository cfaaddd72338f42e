/*
 * A Runnable that scrolls a horizontal scroll view so that a given child frame's left edge sits at
 * the start. It is posted so it runs after layout, when getLeft() holds the frame's real position.
 */
package com.melbera.me.camera;

import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

class ScrollToSelectedTask implements Runnable {
    final SwatchFragment fragment;
    final FrameLayout layout;
    final HorizontalScrollView scrollView;

    ScrollToSelectedTask(final SwatchFragment fragment,
                         final FrameLayout layout,
                         final HorizontalScrollView scrollView) {
        this.fragment = fragment;
        this.layout = layout;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        this.scrollView.scrollTo(this.layout.getLeft(), 0);
    }
}
