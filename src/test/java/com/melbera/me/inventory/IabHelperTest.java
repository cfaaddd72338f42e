/*
 * Checks the purchase-result handling in PaletteSwitcherActivity against a store whose buy request
 * opens a purchase screen, with the test answering for that screen. The store is bound to the Play
 * billing intent before the activity is built, so the activity's setup connects to it. Each click
 * on the unlock button opens one purchase flow under its own request code. Results are fed back
 * through the activity shadow, and the button's enabled state shows whether a flow is still open.
 */
package com.melbera.me.inventory;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.StandInBillingService;
import com.google.firebase.auth.FirebaseAuth;
import com.melbera.me.activities.PaletteSwitcherActivity;
import com.melbera.me.autumn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The helper's purchase-result paths, which the unpaid stand-in never reaches: here the store opens
 * its purchase screen, as Google Play does, and the test answers for that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    @Test
    public void purchaseResultReachesOnlyItsRequestAndAnUnsignedPurchaseIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the app's preference file and signing out mean the productPurchased flag read
        // at the end holds only what this run wrote.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit().clear().commit();
        FirebaseAuth.getInstance().signOut();
        // The override answers every buy request with a BUY_INTENT, whatever the item or
        // ownership, so the helper goes on to start the purchase screen.
        StandInBillingService store = new StandInBillingService("premium_palettes", "$1.99") {
            @Override
            public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
                Bundle answer = new Bundle();
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        };
        // Maps the helper's bind intent for the Play package to this in-process store, so the bind
        // made during the activity's setup reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);

        PaletteSwitcherActivity switcher = Robolectric.buildActivity(PaletteSwitcherActivity.class).setup().get();
        // Idling the main looper runs the posted service-connection callbacks, so billing setup
        // finishes before the first click.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(switcher);
        Button unlock = switcher.findViewById(R.id.unlock_premium_button);

        unlock.performClick();
        // The first flow starts under request code 10000 and disables the button while it is open.
        assertEquals(10000, shadow.getLastIntentSenderRequest().requestCode);
        assertFalse(unlock.isEnabled());

        // Paid, but not signed with the app's key
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk")
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium_palettes\",\"developerPayload\":\"premium_palettes\"}");
        // Request code 9999 is not the open flow's code, so this result is ignored and the button
        // stays disabled.
        shadow.callOnActivityResult(9999, Activity.RESULT_OK, data);
        assertFalse(unlock.isEnabled()); // not the purchase's request
        // The matching code ends the flow, but the signature is not made with the app's key, so
        // the purchase is refused. The button comes back, the panel stays shown and no flag is
        // stored.
        shadow.callOnActivityResult(10000, Activity.RESULT_OK, data);
        assertTrue(unlock.isEnabled());
        assertEquals(View.VISIBLE, switcher.findViewById(R.id.unlock_panel).getVisibility());
        assertFalse(app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("productPurchased", false));

        // The flow ended, so a new one starts; the user cancels it
        unlock.performClick();
        // Each new flow takes the next code: 10000 first, then 10001.
        assertEquals(10001, shadow.getLastIntentSenderRequest().requestCode);
        shadow.callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertTrue(unlock.isEnabled());

        // The store's screen cannot be started
        shadow.setThrowIntentSenderException(true);
        // With the intent sender throwing, the flow ends at once, and the button is never left
        // disabled.
        unlock.performClick();
        assertTrue(unlock.isEnabled());
    }
}
