/*
 * Handles the end of a premium-palettes purchase. A purchase counts only when the result succeeded
 * and both its SKU and its developer payload equal the premium-palettes key. In that case it
 * tracks the event, stores the purchased flag, reports success to the switcher fragment,
 * re-enables switching on every palette and destroys the billing helper. Every other outcome shows
 * the unlock as failed.
 */
package com.melbera.me.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.inventory.IabHelper;
import com.melbera.me.inventory.IabResult;
import com.melbera.me.inventory.Purchase;

/**
 * Handle purchase action
 */
class PalettePurchaseListener implements IabHelper.OnIabPurchaseFinishedListener {


    final PaletteSwitcherActivity activity;

    PalettePurchaseListener(PaletteSwitcherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIabPurchaseFinished(Activity act, IabResult result, Purchase purchase) {

        if (result.isFailure()) {
            Log.d(PaletteSwitcherActivity.TAG,
                    "Error purchasing: " + result);
            ((MyPaletteApp)activity.getApplication()).trackEvent("purchase", "error purchasing: " + result);
        } else if (purchase.getSku().equals(
                ((MyPaletteApp)activity.getApplication()).getPremiumPalettesKey()) &&
                purchase.getDeveloperPayload().equals(
                        ((MyPaletteApp)activity.getApplication()).getPremiumPalettesKey())) {
            // Reached only when SKU and payload both match. A successful result with another SKU
            // or payload falls through to the failure display.
            Log.d(PaletteSwitcherActivity.TAG, "onIabPurchaseFinished GOT A RESPONSE.");

            ((MyPaletteApp)activity.getApplication()).trackEvent("purchase", "completed");

            SharedPreferences.Editor editor = activity.prefs.edit();
            editor.putBoolean("productPurchased", true);
            editor.commit();

            activity.switcherFragment.showUnlockResult(true);

            // Refresh every palette
            for(int i = 0; i < activity.palettes.size(); i++) {
                activity.palettes.get(i).enableSwitch();
            }

            // The return skips the failure display at the end.
            activity.destroyHelper();
            return;
        }

        // Shown for failed results and for successful ones whose SKU or payload did not match.
        activity.switcherFragment.showUnlockResult(false);
    }

}
