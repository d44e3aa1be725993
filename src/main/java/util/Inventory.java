/*
 * Maps each sku to its purchase. Adding a second purchase with the same sku replaces the first,
 * and an unknown sku gives null.
 */
package util;

import java.util.HashMap;
import java.util.Map;

/** The items that the user owns, by sku, as the billing service lists them. */
public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
