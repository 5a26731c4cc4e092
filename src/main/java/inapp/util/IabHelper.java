/*
 * Wraps the Play Store's billing service behind callbacks. startSetup binds the service and
 * records whether version 3 in-app billing is supported; purchases, inventory queries and consumes
 * then go through mService. A purchase runs in two halves: launchPurchaseFlow starts the store's
 * screen and remembers the request code and listener, and handleActivityResult verifies and parses
 * the answer, so the activity must forward its results there. Inventory queries and consumes are
 * posted to the main-thread handler rather than run at once. Only one operation may be
 * outstanding; starting a second throws IabAsyncInProgressException.
 */
package inapp.util;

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
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing (Play Billing API v3) through the Play Store's billing service. Every purchase is
 * verified against the app's licence key. Listeners are called on the main thread.
 */
public class IabHelper {

    /**
     * Non-negative codes are the store's response codes that this class compares against; the
     * negative ones are this helper's own results, carried in the same IabResult field.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    private static final String TAG = "IabHelper";
    /**
     * Every service call that takes an item type passes this one, always together with API version
     * 3.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Binding and unbinding both go through this application context, so the connection is tied to
     * the app and not to the activity passed in.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * runAsync posts work here, so queued work runs only after the current main-thread task
     * returns.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Null until onServiceConnected, and again after a disconnect or disposeWhenFinished; posted
     * work is skipped while it is null.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only when isBillingSupported answered OK.
     */
    private boolean mSetupDone;
    /**
     * Set by flagStartAsync; cleared when a posted task starts, when a purchase result is handled
     * or when launching a purchase fails.
     */
    private boolean mAsyncInProgress;
    /**
     * Set only once a buy intent has been launched; handleActivityResult matches the request code
     * and clears the listener, so each result is handled once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binding is asynchronous: on success the listener is called later from onServiceConnected,
     * and only when bindService returns false is it called before this method returns.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is cleared; mSetupDone keeps its value.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // A null interface keeps BILLING_UNAVAILABLE, and a RemoteException turns it into
                // ERROR. For example, a binder whose call throws gives response 6 and mSetupDone
                // false.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported."));
            }
        };
        // Setting the package makes the intent explicit to the Play Store app, which bindService
        // requires on Android 5.0 and later.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that disposeWhenFinished does not unbind a connection that was never
            // bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Needs setup to have connected, because mService is used directly. If the buy intent is
     * launched, the in-progress flag stays set until handleActivityResult runs. On any failure the
     * flag is cleared and the listener gets the failure and a null purchase before this returns.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            // Bundle.getInt gives 0 when RESPONSE_CODE is absent, and 0 counts as OK.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before launching, so handleActivityResult can match the returned request
                // code.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // An empty fill-in intent and zero flags send the pending intent unchanged; its
                // result comes back to act's onActivityResult under requestCode.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to start the purchase of " + sku + ": " + e);
        }
        // Reached only on failure. The pending state is cleared before the listener runs, so the
        // listener may start another operation.
        mPurchaseListener = null;
        mAsyncInProgress = false;
        listener.onIabPurchaseFinished(result, null);
    }

    /** Handles the purchase screen's result; true when it was the purchase flow's request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving with no purchase pending, is left
        // for the caller to route elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared first, so this result is handled at most once and the
        // listener may start a new operation.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncInProgress = false;
        // A missing data intent counts as ERROR. A data intent without RESPONSE_CODE counts as OK,
        // which leaves the decision to resultCode and the signature check.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        IabResult result;
        // RESULT_CANCELED is reported as USER_CANCELED whatever the response was. For example,
        // resultCode 0 with response 6 gives 1, while RESULT_OK with response 6 gives 6.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase not completed, result code " + resultCode);
        } else if (!verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        } else {
            try {
                // Parsing happens only after verification succeeds, so no Purchase is built from a
                // string whose signature failed.
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                // Also reached when productId or purchaseToken is missing, since Purchase requires
                // both keys.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Fetches owned purchases only; no product details are asked for.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Details are fetched for moreItemSkus only when querySkuDetails is true.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        runAsync("refresh inventory", new Runnable() {
            @Override
            public void run() {
                // The listener always gets this inventory, even on failure, holding whatever had
                // been added before the error.
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(inventory, querySkuDetails ? moreItemSkus : null);
                } catch (RemoteException | JSONException e) {
                    // A JSON error from Purchase or SkuDetails, or a failed service call, is
                    // reported as IABHELPER_BAD_RESPONSE.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
                }
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /**
     * Reads owned purchases with one getPurchases call and no continuation token, keeps those
     * whose signature checks, and then optionally asks for details of the given skus.
     */
    private IabResult queryInventory(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        // The lists are parallel: signature i signs purchase string i.
        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; i < purchases.size(); i++) {
            // A purchase that fails verification is only logged and skipped; the query as a whole
            // still succeeds.
            if (verifyPurchase(purchases.get(i), signatures.get(i))) {
                inventory.addPurchase(new Purchase(purchases.get(i)));
            } else {
                Log.w(TAG, "Purchase signature verification FAILED, not adding item: " + purchases.get(i));
            }
        }
        // Null or empty skips the details call; for example, the one-argument queryInventoryAsync
        // passes null.
        if (skus != null && !skus.isEmpty()) {
            Bundle query = new Bundle();
            // Copied because putStringArrayList takes an ArrayList, while the caller's list may be
            // any List.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
            Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            response = details.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying prices of items).");
            }
            // Each entry is one JSON object; a parse failure ends the query with a JSONException.
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * A null purchase gives IABHELPER_MISSING_TOKEN without calling the service, and a
     * RemoteException leaves ERROR. The store's own code is passed through otherwise, and the
     * message is the same in every case.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        runAsync("consume", new Runnable() {
            @Override
            public void run() {
                int response = BILLING_RESPONSE_RESULT_ERROR;
                try {
                    response = purchase == null ? IABHELPER_MISSING_TOKEN : mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    Log.e(TAG, "Error consuming " + purchase + ": " + e);
                }
                listener.onConsumeFinished(purchase, new IabResult(response, "Consume of " + purchase));
            }
        });
    }

    /**
     * Unbinds only if startSetup's bind succeeded. Clearing mService makes any still-queued
     * runAsync work skip its body, so the listeners of that work are never called.
     */
    public void disposeWhenFinished() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Throws instead of queueing: for example, consumeAsync called right after
        // queryInventoryAsync, before the posted query runs, throws.
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": another async operation is in progress.");
        }
        mAsyncInProgress = true;
        if (mDebugLog) {
            Log.d(TAG, "Starting async operation: " + operation);
        }
    }

    /** Runs work later on the main thread, unless disposed of by then. */
    private void runAsync(String operation, final Runnable work) throws IabAsyncInProgressException {
        flagStartAsync(operation);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the work runs, and even when the work is skipped, so a disposed
                // or disconnected helper does not stay blocked and listeners may start a new
                // operation.
                mAsyncInProgress = false;
                // Skipped after a disconnect or disposal, in which case the operation's listener
                // is never called.
                if (mService != null) {
                    work.run();
                }
            }
        });
    }

    /** An RSA signature (SHA1withRSA) of the purchase JSON, checked against the base64 X.509 licence key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // Any exception, such as a null or malformed signature, data or key, makes this return
            // false instead of throwing.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The exact string as received is verified, so the same string must be the one parsed
            // afterwards.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase not verified: " + e);
            return false;
        }
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * info is non-null only when result is a success.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * inv is never null, but it may be only partly filled when result is a failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * purchase is whatever was passed to consumeAsync, possibly null.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
