/*
 * Declares only the five billing calls IabHelper makes.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/** Stand-in for Play's billing service interface (v3), only the calls IabHelper makes; no IPC here. */
public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * Only casts; a generated AIDL stub returns null for null, else a local or proxied
         * interface.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            return (IInAppBillingService) obj;
        }
    }
}
