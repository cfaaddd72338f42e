// Stand-in: the interface of Google Play's in-app billing service (billing API v3), written from
// this app's calls in com.melbera.me.inventory.IabHelper. In-process only: there is no Parcel
// transaction code, so only a service living in this process (see StandInBillingService) can be
// reached through it.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The store's billing service as seen by a client. Every call answers with a response code: 0 is
 * OK, anything else is an error (for the Bundle answers, under the key "RESPONSE_CODE").
 */
public interface IInAppBillingService extends IInterface {

    /** Returns 0 when the store supports this API version for the item type ("inapp"). */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * Looks up the items named in skusBundle's "ITEM_ID_LIST". The answer holds "RESPONSE_CODE"
     * and "DETAILS_LIST", one JSON string per known item.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /**
     * Starts buying an item. On "RESPONSE_CODE" 0 the answer holds "BUY_INTENT", a PendingIntent
     * whose result (INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE) comes back to the activity.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /**
     * Lists the items owned: "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
     * "INAPP_DATA_SIGNATURE_LIST", and "INAPP_CONTINUATION_TOKEN" when more pages follow.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * Base class of a service implementation. The binder carries the implementation itself, so
     * asInterface hands it back to a client in the same process.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service behind a binder handed to onServiceConnected, or null for a null
         * binder or one from another process (no proxy is provided).
         */
        public static IInAppBillingService asInterface(IBinder binder) {

            if (binder == null) {
                return null;
            }

            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
