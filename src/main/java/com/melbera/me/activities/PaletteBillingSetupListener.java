/*
 * Reacts to the end of in-app billing setup. On success it gives the ready helper to the activity
 * and starts an asynchronous inventory query for the single premium-palettes SKU, and the
 * activity's inventoryListener receives the result. If setup fails, or anything other than an
 * async-in-progress exception is thrown while starting the query, it applies the active palette
 * with a load-failure message instead.
 */
package com.melbera.me.activities;

import android.util.Log;

import com.melbera.me.autumn.R;
import com.melbera.me.MyPaletteApp;
import com.melbera.me.inventory.IabHelper;
import com.melbera.me.inventory.IabResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Load purchased palettes
 */
class PaletteBillingSetupListener implements IabHelper.OnIabSetupFinishedListener {

    final PaletteSwitcherActivity activity;
    final IabHelper helper;

    PaletteBillingSetupListener(PaletteSwitcherActivity activity, IabHelper helper) {
        this.activity = activity;
        this.helper = helper;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (!result.isSuccess()) {
            // Oh no, there was a problem.
            Log.d(PaletteSwitcherActivity.TAG, "Problem setting up In-app Billing: "
                    + result);
        } else {
            try {
                // The helper is published to the activity only after setup has succeeded.
                activity.iabHelper = helper;
                Log.d(PaletteSwitcherActivity.TAG,
                        "onIabSetupFinished " + result.getMessage());
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                List<String> skus = new ArrayList<>();
                skus.add(((MyPaletteApp)activity.getApplication()).getPremiumPalettesKey());
                helper.queryInventoryAsync(true, skus, null, activity.inventoryListener);
                // Returning here skips the failure message below, because the outcome arrives
                // later at inventoryListener.
                return;
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e(PaletteSwitcherActivity.TAG,
                        "IabAsyncInProgressException during setup", e);
                // An async operation already in progress returns quietly without the failure
                // message, unlike the generic Throwable branch, which falls through to it.
                return;
            } catch (Throwable e) {
                Log.e(PaletteSwitcherActivity.TAG,
                        "Exception during setup", e);
            }
        }
        // Reached after a failed setup or any other exception while starting the query.
        activity.applyActivePalette(activity.getString(R.string.error_failed_to_load_palettes));
    }

}
