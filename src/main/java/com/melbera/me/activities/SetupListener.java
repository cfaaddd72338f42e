package com.melbera.me.activities;

import android.util.Log;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.inventory.IabHelper;
import com.melbera.me.inventory.IabResult;

/**
 * Continues PaletteActivity's billing set-up with an inventory query. When result.d() is false
 * nothing further happens here, not even helper.b().
 */
class SetupListener implements IabHelper.OnIabSetupFinishedListener {
    final IabHelper helper;
    final PaletteActivity activity;

    SetupListener(PaletteActivity activity, IabHelper helper) {
        this.activity = activity;
        this.helper = helper;
    }

    @Override
    public void a(IabResult result) {

        if (result.d()) {

            try {
                Log.d(PaletteActivity.TAG, "onIabSetupFinished " + result.b());
                helper.a(new InventoryListener(this));

            } catch (Throwable t) {

                // If starting the query throws, the error is logged and reported, and helper.b()
                // is still called.
                Log.e(PaletteActivity.TAG, "Exception during inventory request", t);
                ((MyPaletteApp) activity.getApplication()).logException(t, false);
                helper.b();
            }
        }
    }
}
