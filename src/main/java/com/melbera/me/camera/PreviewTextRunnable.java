/*
 * Sets the color name view to a precomputed string; FrameProcessRunnable posts it to that view.
 */
package com.melbera.me.camera;

class PreviewTextRunnable implements Runnable {

    final FrameProcessRunnable processor;
    final String text;

    PreviewTextRunnable(FrameProcessRunnable processor, String text) {
        this.processor = processor;
        this.text = text;
    }

    @Override
    public void run() {
        processor.owner.fragment.colorNameView.setText(text);
    }
}
