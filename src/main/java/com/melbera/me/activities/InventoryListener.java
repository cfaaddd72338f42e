package com.melbera.me.activities;

import android.util.Log;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.inventory.IabHelper;
import com.melbera.me.inventory.IabResult;
import com.melbera.me.inventory.Inventory;

/**
 * Handles the inventory query started by SetupListener. productPurchased changes only when
 * inventoryResult.isSuccess() is true, and helper.dispose() runs in either case.
 */
class InventoryListener implements IabHelper.OnQueryInventoryFinishedListener {
    final SetupListener setupListener;

    InventoryListener(SetupListener setupListener) {
        this.setupListener = setupListener;
    }

    @Override
    public void onQueryInventoryFinished(IabResult inventoryResult, Inventory inventory) {

        if (inventoryResult.isSuccess()) {
            Log.d(PaletteActivity.TAG, "onQueryInventoryFinished GOT A RESPONSE: " + inventoryResult);
            setupListener.activity.productPurchased = !inventory.hasPurchase(((MyPaletteApp) setupListener.activity.getApplication()).getPremiumPalettesKey());
        }

        setupListener.helper.dispose();
    }
}
