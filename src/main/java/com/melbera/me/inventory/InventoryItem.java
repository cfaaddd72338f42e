package com.melbera.me.inventory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item the store sells, read from one of its SKU details (a JSON string with "productId" and
 * "price", among others).
 */
public class InventoryItem {

    final String sku;
    private final String price;

    InventoryItem(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        sku = details.getString("productId");
        price = details.optString("price");
    }

    /** The formatted price with its currency, e.g. "$1.99". */
    public String getPrice() {
        return price;
    }
}
