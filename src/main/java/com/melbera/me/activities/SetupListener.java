package com.melbera.me.activities;

import android.util.Log;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.inventory.IabHelper;
import com.melbera.me.inventory.IabResult;

/**
 * Continues PaletteActivity's billing set-up with an inventory query. When result.isSuccess() is false
 * nothing further happens here, not even helper.dispose().
 */
class SetupListener implements IabHelper.OnIabSetupFinishedListener {
    final IabHelper helper;
    final PaletteActivity activity;

    SetupListener(PaletteActivity activity, IabHelper helper) {
        this.activity = activity;
        this.helper = helper;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {

        if (result.isSuccess()) {

            try {
                Log.d(PaletteActivity.TAG, "onIabSetupFinished " + result.getMessage());
                helper.queryInventoryAsync(new InventoryListener(this));

            } catch (Throwable t) {

                // If starting the query throws, the error is logged and reported, and helper.dispose()
                // is still called.
                Log.e(PaletteActivity.TAG, "Exception during inventory request", t);
                ((MyPaletteApp) activity.getApplication()).logException(t, false);
                helper.dispose();
            }
        }
    }
}
