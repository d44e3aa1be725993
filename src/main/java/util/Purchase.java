/*
 * Parses one purchase's JSON data, keeping the raw text for toString along with the product id and
 * the purchase token. A missing field or malformed text makes the constructor throw JSONException.
 */
package util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, parsed from the purchase data (JSON) that the billing service signs. */
public class Purchase {
    final String originalJson;
    final String sku;
    final String token;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        originalJson = jsonPurchaseInfo;
        sku = json.getString("productId");
        token = json.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson;
    }
}
