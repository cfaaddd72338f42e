/*
 * Receives the rating dialog's feedback text and sends it on a new thread through FeedbackSender,
 * keeping the network work off the UI thread.
 */
package com.melbera.me.activities;

class FeedbackListener implements com.codemybrainsout.ratingdialog.RatingDialog.Builder.RatingDialogFormListener {
    final PaletteActivity activity;

    FeedbackListener(PaletteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFormSubmitted(String feedback) {
        Thread thread = new Thread(new FeedbackSender(this, feedback));
        thread.start();
    }
}
