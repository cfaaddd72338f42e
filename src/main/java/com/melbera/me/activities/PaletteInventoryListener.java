/*
 * Handles the inventory query that the billing setup listener starts. A failed query applies the
 * active palette with a load-failure message. Otherwise it records in shared preferences whether
 * the premium palettes are owned and clears a non-custom active palette that is not owned. It then
 * always shows the palette switcher with the premium item.
 */
package com.melbera.me.activities;

import android.content.SharedPreferences;
import android.util.Log;

import com.melbera.me.autumn.R;
import com.melbera.me.MyPaletteApp;
import com.melbera.me.inventory.IabHelper;
import com.melbera.me.inventory.IabResult;
import com.melbera.me.inventory.Inventory;
import com.melbera.me.inventory.InventoryItem;

/**
 * Switch palettes
 */
class PaletteInventoryListener implements IabHelper.OnQueryInventoryFinishedListener {

    final PaletteSwitcherActivity activity;

    PaletteInventoryListener(PaletteSwitcherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

        if (result.isFailure()) {
            // Handle failure
            Log.d(PaletteSwitcherActivity.TAG,
                    "Error checking inventory: " + result);
            activity.applyActivePalette(activity.getString(R.string.error_failed_to_load_palettes));
            return;
        }
        Log.d(PaletteSwitcherActivity.TAG,
                "onQueryInventoryFinished GOT A RESPONSE: " + result);

        // Do we have the premium upgrade?
        InventoryItem inventoryItem = inventory.getItem(
                ((MyPaletteApp)activity.getApplication()).getPremiumPalettesKey());
        // Ownership comes from hasPurchase, while inventoryItem above is only passed on to the
        // switcher.
        boolean purchased = inventory.hasPurchase(((MyPaletteApp)activity.getApplication()).getPremiumPalettesKey());
        SharedPreferences.Editor editor = activity.prefs.edit();
        if (purchased) {
            editor.putBoolean("productPurchased", true);
            // The billing helper is destroyed only in the owned branch.
            activity.destroyHelper();
        } else if (activity.paletteResource != null && !((MyPaletteApp) activity.getApplication()).getActivePalette().isCustom()) {
            // Active palette is one of the blocked premium palettes
            activity.paletteResource = null;
            // The selection is cleared both in memory and in the stored activePaletteResource, so
            // the unowned palette is not restored later.
            editor.putBoolean("productPurchased", false);
            editor.putString("activePaletteResource", null);
        }
        // commit() writes synchronously before the switcher is shown. If neither branch ran, the
        // editor holds no changes.
        editor.commit();

        // Reached for every successful query, whether or not the palettes are owned.
        activity.showSwitcherFragment(inventoryItem);
    }

}
