package com.melbera.me.inventory;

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

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of the store's in-app billing service (billing API v3, in-app items only).
 * It binds the service, queries the inventory, launches purchases, and checks every purchase's
 * signature against the app's public key: a purchase that fails the check is ignored.
 *
 * Everything runs and reports on the main thread. One asynchronous operation runs at a time: an
 * inventory query until its listener is called, or a purchase until its activity result arrives.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // The store's response codes used here
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_ASYNC_IN_PROGRESS = -1007;

    // Keys of the store's answers
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /** Called once setup has finished, successfully or not. */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** Called with the result of an inventory query; the inventory is null on failure. */
    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /** Called when a purchase flow ends; the purchase is null on failure. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(Activity activity, IabResult result, Purchase purchase);
    }

    /** Thrown when an asynchronous operation starts while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private Context context;
    private final String packageName;
    private final String base64PublicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean debugLog = true;
    private boolean disposed = false;

    private ServiceConnection serviceConnection;
    /** Set once setup has succeeded; null before and after dispose. */
    private IInAppBillingService service;

    /** The running asynchronous operation, or null. */
    private String asyncOperation;

    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * @param context any context; the helper keeps the application context
     * @param base64PublicKey the app's RSA public key from the store, in base64 (X.509 encoding)
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.packageName = context.getPackageName();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Binds the store's billing service and checks that it supports in-app items. The listener
     * is called on the main thread with a failure when the service cannot be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {

        checkNotDisposed();
        if (serviceConnection != null) {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        logDebug("Starting in-app billing setup.");

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {

                if (disposed) {
                    return;
                }

                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                if (connected == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }

                logDebug("Billing service connected.");

                IabResult result;
                try {
                    int response = connected.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }

                // Only a service that supports in-app items is used afterwards
                if (result.isSuccess()) {
                    service = connected;
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");

        boolean bound;
        try {
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }

        if (!bound) {
            serviceConnection = null;
            mainHandler.post(() -> {
                if (!disposed) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                }
            });
        }
    }

    /**
     * Queries the purchases owned, without item details. If another operation is running, the
     * listener gets a failed result.
     */
    public void queryInventoryAsync(final OnQueryInventoryFinishedListener listener) {

        try {
            queryInventoryAsync(false, null, null, listener);
        } catch (IabAsyncInProgressException e) {
            mainHandler.post(() -> {
                if (!disposed) {
                    listener.onQueryInventoryFinished(new IabResult(IABHELPER_ASYNC_IN_PROGRESS, e.getMessage()), null);
                }
            });
        }
    }

    /**
     * Queries the purchases owned and, when querySkuDetails, the details of the owned items and
     * of moreItemSkus. Subscriptions are not supported, so moreSubsSkus is ignored.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            List<String> moreSubsSkus, final OnQueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {

        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");

        mainHandler.post(() -> {

            if (disposed) {
                return;
            }

            Inventory inventory = new Inventory();
            IabResult result = queryInventory(inventory, querySkuDetails, moreItemSkus);
            flagEndAsync();

            if (listener != null) {
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
            }
        });
    }

    /**
     * Asks the store for a purchase of sku. If the store refuses, the listener is called at once
     * with the failure; otherwise the store's purchase screen is started for requestCode, and the
     * result comes through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {

        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        IabResult failure;

        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, packageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle == null ? null : buyIntentBundle.get(RESPONSE_CODE));
            PendingIntent pendingIntent = buyIntentBundle == null ? null : buyIntentBundle.getParcelable(BUY_INTENT);

            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response, "Unable to buy item");
            } else if (pendingIntent == null) {
                failure = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for item");
            } else {
                logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }

        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }

        Log.w(TAG, "Purchase of " + sku + " failed: " + failure);
        purchaseListener = null;
        flagEndAsync();

        if (listener != null) {
            listener.onIabPurchaseFinished(act, failure, null);
        }
    }

    /**
     * Passes the result of the store's purchase screen to the purchase listener. Returns false,
     * doing nothing, for any other request.
     */
    public boolean handleActivityResult(Activity act, int requestCode, int resultCode, Intent data) {

        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }

        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();

        Bundle extras = data == null ? null : data.getExtras();
        int response = getResponseCode(extras == null ? null : extras.get(RESPONSE_CODE));
        String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(INAPP_DATA_SIGNATURE);

        IabResult result;
        Purchase purchase = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (purchaseData == null || !verifyPurchase(purchaseData, signature)) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        } else {
            try {
                purchase = new Purchase(purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }

        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(act, result, purchase);
        return true;
    }

    /** Unbinds the service and drops all listeners; the helper cannot be used again. */
    public void dispose() {

        logDebug("Disposing.");

        if (serviceConnection != null && context != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // Not bound any more
            }
        }

        disposed = true;
        mainHandler.removeCallbacksAndMessages(null);
        context = null;
        serviceConnection = null;
        service = null;
        purchaseListener = null;
        asyncOperation = null;
    }

    private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreItemSkus) {

        if (service == null) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service disconnected.");
        }

        try {
            int response = queryPurchases(inventory);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }

            if (querySkuDetails) {
                response = querySkuDetails(inventory, moreItemSkus);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying prices of items).");
                }
            }

            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");

        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /** Adds the owned items whose signature checks out, page by page. */
    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {

        String continuationToken = null;

        do {
            Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
            if (owned == null) {
                return IABHELPER_BAD_RESPONSE;
            }

            int response = getResponseCode(owned.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }

            ArrayList<String> skus = owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
            ArrayList<String> purchaseData = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);

            if (skus == null || purchaseData == null || signatures == null
                    || purchaseData.size() != signatures.size()) {
                return IABHELPER_BAD_RESPONSE;
            }

            for (int i = 0; i < purchaseData.size(); i++) {
                if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(purchaseData.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED for sku "
                            + (i < skus.size() ? skus.get(i) : "?"));
                }
            }

            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);

        } while (!TextUtils.isEmpty(continuationToken));

        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Adds the details of the owned items and of moreItemSkus. */
    private int querySkuDetails(Inventory inventory, List<String> moreItemSkus) throws RemoteException, JSONException {

        ArrayList<String> skus = inventory.getPurchasedSkus();
        if (moreItemSkus != null) {
            for (String sku : moreItemSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }

        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, skus);

        Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
        if (details == null) {
            return IABHELPER_BAD_RESPONSE;
        }

        int response = getResponseCode(details.get(RESPONSE_CODE));
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }

        ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST);
        if (detailsList == null) {
            return IABHELPER_BAD_RESPONSE;
        }

        for (String json : detailsList) {
            inventory.addItem(new InventoryItem(json));
        }

        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the app's
     * public key. A key or signature that does not decode fails the check.
     */
    private boolean verifyPurchase(String signedData, String signature) {

        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }

        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));

        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w(TAG, "Purchase signature could not be checked: " + e);
            return false;
        }
    }

    /** The store leaves the code out when it is OK; it may come as an Integer or a Long. */
    private static int getResponseCode(Object code) {

        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {

        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }

        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = null;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (service == null) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void logDebug(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }
}
