package com.melbera.me.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the details of the items asked about, and the verified purchases
 * the user owns, both by SKU.
 */
public class Inventory {

    private final Map<String, InventoryItem> items = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    /** The item's details, or null when they were not asked for or the store does not know it. */
    public InventoryItem getItem(String sku) {
        return items.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    void addItem(InventoryItem item) {
        items.put(item.sku, item);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    ArrayList<String> getPurchasedSkus() {
        return new ArrayList<>(purchases.keySet());
    }
}
