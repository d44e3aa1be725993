/*
 * Stand-in for the Play billing service (in-app billing v3), which can't be had here. It answers unpaid:
 * nothing is owned and no purchase is paid, until a test's own call (markOwned, markPaid) says so. It signs
 * purchase data with a key of its own, not with the one that the app trusts.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
    static final int OK = 0, BILLING_UNAVAILABLE = 3, ERROR = 6, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    final Context context;
    final KeyPair keys;
    final Map<String, String> owned = new LinkedHashMap<>();
    final Set<String> paid = new HashSet<>();

    public PlayBillingService(Context context) throws GeneralSecurityException {
        this.context = context;
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** A test's own call: the user owns sku; answers the purchase data. */
    public synchronized String markOwned(String sku) throws JSONException {
        String data = new JSONObject().put("packageName", context.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString()).toString();
        owned.put(sku, data);
        return data;
    }

    /** A test's own call: the next purchase of sku is paid. */
    public synchronized void markPaid(String sku) {
        paid.add(sku);
    }

    public synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    /** What the purchase screen answers for sku: unpaid unless markPaid said otherwise. */
    public synchronized Intent purchaseScreenResult(String sku) throws GeneralSecurityException, JSONException {
        if (!paid.remove(sku)) {
            return new Intent().putExtra("RESPONSE_CODE", ERROR);
        }
        String data = markOwned(sku);
        return new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    String sign(String data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only the type "inapp" at API version 3 or above counts as supported here, and
        // packageName is ignored, whereas the Play service can also report "subs" as supported.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return answer;
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(owned.keySet());
        ArrayList<String> data = new ArrayList<>(owned.values());
        ArrayList<String> signatures = new ArrayList<>();
        try {
            for (String purchase : data) {
                signatures.add(sign(purchase));
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            if (purchase.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                owned.remove(purchase.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
