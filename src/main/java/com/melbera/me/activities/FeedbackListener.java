package com.melbera.me.activities;

class FeedbackListener implements c.a.a.i.a_2.a_3 {
    final PaletteActivity activity;

    FeedbackListener(PaletteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(String feedback) {
        // Each submission gets its own thread, so the network call stays off the calling thread.
        Thread thread = new Thread(new FeedbackSender(this, feedback));
        thread.start();
    }
}
