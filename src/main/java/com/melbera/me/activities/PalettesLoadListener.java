package com.melbera.me.activities;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.autumn.R;
import com.melbera.me.display.UiUtils;
import com.melbera.me.loader.PaletteStorage;
import com.melbera.me.loader.StorageException;
import com.melbera.me.palette.PaletteIndex;
import com.melbera.me.model.CustomPalette;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles the read of the user's palettes. Only the first answer is processed, because the loaded
 * flag is shared with the timeout task.
 */
class PalettesLoadListener implements ValueEventListener {
    final AtomicBoolean loaded;
    final Activity activity;
    final PaletteSwitcherActivity switcher;

    PalettesLoadListener(PaletteSwitcherActivity switcher, AtomicBoolean loaded, Activity activity) {
        this.switcher = switcher;
        this.loaded = loaded;
        this.activity = activity;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        // getAndSet checks and claims the flag in one step, so two holders of it cannot both
        // continue.
        if (loaded.getAndSet(true)) {
            return;
        }

        PaletteIndex index = ((MyPaletteApp) switcher.getApplication()).getPalettes();
        Iterable<DataSnapshot> iterable = dataSnapshot.getChildren();
        ArrayList<CustomPalette> palettes = new ArrayList<>();

        for (DataSnapshot tempPalette : iterable) {

            // Each child is mapped to a CustomPalette, and archived ones are dropped before
            // saving.
            CustomPalette palette = tempPalette.getValue(CustomPalette.class);

            // Need to exclude any archived palettes from the list
            if (!palette.isArchived()) {
                palettes.add(palette);
            }
        }

        try {

            // Save the loaded palettes to storage
            PaletteStorage storage = new PaletteStorage();
            // Storage is rewritten with the non-archived list. The summaries are then reloaded
            // from storage, not from the snapshot, so the index matches what was saved.
            storage.savePalettes(activity, palettes);

            // Reload the summaries from storage
            index.setSummaries(storage.loadPalettes(activity));

        } catch (StorageException ex) {
            // A storage failure leaves the earlier summaries in the index, but loadCustomPalettes
            // is still called with false below.
            ex.printStackTrace();
            UiUtils.showToast(activity, switcher.getString(R.string.custom_palettes_save_failed), Toast.LENGTH_LONG);
        }

        switcher.switcherFragment.loadCustomPalettes(switcher.paletteResource, false);

        // Fall back to the default palette when the active one no longer exists
        if (!index.containsId(switcher.paletteResource)) {
            // setPaletteResource also passes the default id to every registered palette fragment.
            switcher.setPaletteResource(index.getDefaultId());
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A database error shows a toast and calls loadCustomPalettes with false. It claims the
        // loaded flag like an answer, so a later timeout does nothing.
        if (loaded.getAndSet(true)) {
            return;
        }
        Log.e(PaletteSwitcherActivity.TAG, "Failed to load palettes: " + databaseError.getMessage());
        UiUtils.showToast(activity, switcher.getString(R.string.custom_palettes_load_failed), Toast.LENGTH_LONG);
        switcher.switcherFragment.loadCustomPalettes(switcher.paletteResource, false);
    }
}
