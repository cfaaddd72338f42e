/*
 * Handles a custom-palette load timeout on the main thread. Unless the shared loaded flag is
 * already set, it detaches the database listener, shows an offline toast and has the switcher
 * fragment load custom palettes with the flag false.
 */
package com.melbera.me.activities;

import android.util.Log;
import android.widget.Toast;

import com.melbera.me.autumn.R;
import com.melbera.me.display.UiUtils;

/**
 * Timeout task
 */
class PaletteTimeoutRunnable implements Runnable {

    final PaletteTimeoutTask task;

    PaletteTimeoutRunnable(PaletteTimeoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Timeout handling on main thread
        if (!task.loaded.getAndSet(true)) {
            // Only the first caller to set the shared loaded flag gets here, so a load that
            // already set it suppresses the whole timeout branch.
            task.database.removeEventListener(task.valueListener);
            Log.e(PaletteSwitcherActivity.TAG, "Timeout loading custom palettes");
            UiUtils.showToast(task.context, task.activity.getString(R.string.offline_error), Toast.LENGTH_LONG);
            task.activity.switcherFragment.loadCustomPalettes(task.activity.paletteResource, false);
        }
    }
}
