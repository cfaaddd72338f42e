// Stand-in for Google Play's in-app billing service, which is not available here. It answers the
// IInAppBillingService calls for one in-app item and never takes a payment: a buy request ends
// unpaid, and it owns nothing unless a test adds a purchase. Purchases it lists carry an empty
// signature, so an app that verifies signatures refuses them.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An unpaid store for a single in-app item, bound the way a device's store would be (under
 * Robolectric, with ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
 */
public class StandInBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String ITEM_TYPE_INAPP = "inapp";

    private final String sku;
    private final String price;

    /** SKUs and purchase JSON of the purchases a test added, in the same order. */
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> ownedData = new ArrayList<>();

    /**
     * @param sku the one in-app item the store sells, e.g. "premium_palettes"
     * @param price its formatted price, e.g. "$1.99"
     */
    public StandInBillingService(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    /**
     * For tests only: records a purchase of sku as the store would list it, with an empty
     * signature, since nothing here is ever signed.
     */
    public synchronized void addPurchase(String sku, String developerPayload) {

        int number = ownedData.size() + 1;

        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "STAND-IN." + number);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", developerPayload);
            json.put("purchaseToken", "stand-in-token-" + number);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        ownedSkus.add(sku);
        ownedData.add(json.toString());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {

        Bundle answer = new Bundle();

        ArrayList<String> requested = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (requested == null) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }

        ArrayList<String> details = new ArrayList<>();

        if (ITEM_TYPE_INAPP.equals(type) && requested.contains(sku)) {

            JSONObject json = new JSONObject();
            try {
                json.put("productId", sku);
                json.put("type", ITEM_TYPE_INAPP);
                json.put("price", price);
                json.put("title", sku);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            details.add(json.toString());
        }

        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * No payment is ever taken: an unknown item is unavailable, an owned one is already owned, and
     * any other request ends as if the user cancelled. No BUY_INTENT is given.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {

        int response;

        if (!this.sku.equals(sku) || !ITEM_TYPE_INAPP.equals(type)) {
            response = RESULT_ITEM_UNAVAILABLE;
        } else if (ownedSkus.contains(sku)) {
            response = RESULT_ITEM_ALREADY_OWNED;
        } else {
            response = RESULT_USER_CANCELED;
        }

        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", response);
        return answer;
    }

    /** Lists every added purchase on one page; other item types own nothing. */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {

        boolean inapp = ITEM_TYPE_INAPP.equals(type);

        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; inapp && i < ownedData.size(); i++) {
            signatures.add("");
        }

        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", inapp ? new ArrayList<>(ownedSkus) : new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", inapp ? new ArrayList<>(ownedData) : new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        answer.putString("INAPP_CONTINUATION_TOKEN", null);
        return answer;
    }
}
