/*
 * Timer task that fires when the custom-palette load times out. It carries what the timeout
 * handler needs: the shared loaded flag, the database reference and listener to detach, and the
 * activity. Because it runs on the timer's own thread, it hands the work to a
 * PaletteTimeoutRunnable on the UI thread.
 */
package com.melbera.me.activities;

import android.app.Activity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Timeout task
 */
class PaletteTimeoutTask extends TimerTask {

    final PaletteSwitcherActivity activity;
    final Timer timer;
    final AtomicBoolean loaded;
    final DatabaseReference database;
    final ValueEventListener valueListener;
    final Activity context;

    PaletteTimeoutTask(
            PaletteSwitcherActivity activity,
            Timer timer,
            AtomicBoolean loaded,
            DatabaseReference database,
            ValueEventListener valueListener,
            Activity context
    ) {
        this.activity = activity;
        this.timer = timer;
        this.loaded = loaded;
        this.database = database;
        this.valueListener = valueListener;
        this.context = context;
    }

    @Override
    public void run() {
        // Cancelling stops the timer from running anything further. The task currently executing
        // still finishes.
        timer.cancel();
        // Toasts and fragment views must be touched on the main thread, so the handling is posted
        // there.
        activity.runOnUiThread(new PaletteTimeoutRunnable(this));
    }

}
