/*
 * Connects to the billing service and runs setup, inventory queries, consumes and purchases
 * through it, checking each purchase's signature before handing the purchase on. startSetup must
 * have connected before any other call, since they all use the service field it fills.
 * queryInventoryAsync and consumeAsync work on a new thread and pass their result to finishAsync,
 * which clears the busy flag and calls the listener on the main looper. launchPurchaseFlow stays
 * busy until handleActivityResult receives the purchase screen's answer. The single asyncOperation
 * slot makes a second operation started in the meantime throw IabAsyncInProgressException.
 */
package util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * The app's in-app billing client. It binds the Play billing service and talks to it through the
 * in-app billing v3 interface. Every purchase must carry a valid signature under the public key handed
 * to the constructor. One asynchronous operation runs at a time; its listener is called on the main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are the helper's own failures, kept apart from the service's response codes;
     * IabResult.isSuccess treats them as failures.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    final Context context;
    final String signatureBase64;
    /**
     * Bound to the main looper, so finishAsync delivers listener calls on the main thread
     * whichever thread finished the work.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    boolean debugLog;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected. Every operation calls
     * through it, so setup has to have connected first.
     */
    IInAppBillingService service;
    /**
     * Name of the running operation, or null when idle. Only the synchronized flag methods change
     * it, and its value appears in the busy exception's message.
     */
    String asyncOperation;
    /**
     * Remembered by launchPurchaseFlow so that handleActivityResult can recognise its result. The
     * listener is reset to null once that result is handled.
     */
    int purchaseRequestCode;
    OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Keeping the application context means the helper holds no reference to a caller's
        // activity, and bindService and getPackageName work from it.
        this.context = context.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Starts as billing unavailable, so a null interface from asInterface is reported
                // as a failure without any remote call.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing setup response: " + response);
                // Only response 0 counts as success. For example, a remote exception gives -1001
                // with the message "Billing unavailable."
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing unavailable."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // bindService returning false means no service could be bound. The listener is then called
        // at once, and onServiceConnected will not run for this connection.
        if (!context.bindService(bind, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Marks the helper busy before the thread starts, so a call made while the thread is still
        // running throws instead of overlapping.
        flagStartAsync("refresh inventory");
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result = queryPurchases(inventory);
            // The inventory is filled on the worker thread and reaches the listener only through
            // the main-thread post.
            finishAsync(() -> listener.onQueryInventoryFinished(result, inventory));
        }).start();
    }

    IabResult queryPurchases(Inventory inventory) {
        try {
            // The last argument is the continuation token: null requests the first page, and this
            // method makes no further request.
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signature lists are paired by index. One bad signature fails the whole
            // query, and purchases added before it stay in the inventory.
            for (int i = 0; i < data.size(); i++) {
                if (!verifyPurchase(data.get(i), signatures.get(i))) {
                    return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
                }
                // A Purchase whose JSON cannot be parsed throws JSONException, which is reported
                // below as IABHELPER_BAD_RESPONSE.
                inventory.addPurchase(new Purchase(data.get(i)));
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(() -> {
            IabResult result;
            try {
                int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                // The service's code is passed on unchanged, so any non-zero code reaches the
                // listener as a failure naming the sku.
                result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. " + purchase);
            }
            // Copied into an effectively final local because the lambda cannot capture result,
            // which is assigned in two branches.
            IabResult consumed = result;
            finishAsync(() -> listener.onConsumeFinished(purchase, consumed));
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // The busy flag is cleared before the listener runs, so the listener may start
                // another operation.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the screen starts so that handleActivityResult can match the result.
            // The operation stays busy until that result arrives.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The result comes back through the activity's onActivityResult, which must pass it to
            // handleActivityResult; until then the helper stays busy.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to start the purchase flow: " + e), null);
        }
    }

    /** Takes the purchase screen's answer; false when the result is not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or no purchase pending, leaves the busy flag alone and lets the
        // activity handle the result itself.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeated result with the same code returns false.
        purchaseListener = null;
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra is taken as success, while no data at all gives
        // IABHELPER_BAD_RESPONSE.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // Checked in this order: a cancel wins over any response code, then a non-OK result or
        // response, then the signature. For example, RESULT_OK with response 7 gives "Problem
        // purchasing item." with code 7.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        } else {
            try {
                purchase = new Purchase(purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** True when signature is the base64 SHA1withRSA signature of signedData under the app's public key. */
    boolean verifyPurchase(String signedData, String signature) {
        // Null or empty data or signature fails before any cryptographic work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key is decoded and parsed again on every call. A key that does not decode or
            // parse throws and is reported as false.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT))));
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logDebug("Signature check failed: " + e);
            return false;
        }
    }

    /**
     * Synchronized because worker threads and the main thread both reach these flag methods.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    synchronized void flagEndAsync() {
        asyncOperation = null;
    }

    /** Ends the running operation on the main thread, then calls its listener there. */
    void finishAsync(Runnable callListener) {
        // flagEndAsync runs before the listener, so a listener can start the next operation
        // without hitting the busy check.
        mainHandler.post(() -> {
            flagEndAsync();
            callListener.run();
        });
    }

    void logDebug(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }
}
