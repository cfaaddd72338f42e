package com.melbera.me.inventory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store reported, read from its purchase data (a JSON string with "productId" and
 * "developerPayload", among others). IabHelper makes one only after its signature was verified.
 */
public class Purchase {

    private final String sku;
    private final String developerPayload;

    Purchase(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        sku = data.getString("productId");
        developerPayload = data.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    /** The extra data passed to launchPurchaseFlow for this purchase ("" if none). */
    public String getDeveloperPayload() {
        return developerPayload;
    }
}
