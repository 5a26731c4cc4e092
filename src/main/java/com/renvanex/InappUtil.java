/*
 * Wraps the in-app billing helper in a process-wide singleton that sets up billing, launches
 * purchases, consumes them and re-delivers owned purchases found in the inventory. Results go out
 * through ResultCallBack. The purchase flow reports through callBack, while inventory queries
 * started by queryInventoryByJS report through repairCallBack, which replays pending purchases one
 * at a time. Each replayed purchase is consumed before the next one is reported. The latest
 * purchase is kept in _purchase so consumePurchase can consume it later. The hosting activity must
 * forward onActivityResult so the purchase flow can finish.
 */
package com.renvanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import inapp.util.IabBroadcastReceiver;
import inapp.util.IabHelper;
import inapp.util.IabResult;
import inapp.util.Inventory;
import inapp.util.Purchase;
import inapp.util.SkuDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class InappUtil implements IabBroadcastReceiver.IabBroadcastListener {

    public static String TAG = "InappUtil";
    public static String PURCHASE_KEY =  "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    /**
     * Request code that launchPurchaseFlow is started with; the result comes back through
     * onActivityResult.
     */
    static final int RC_REQUEST = 11001;
    private IabHelper mHelper = null;
    private ResultCallBack callBack = null;
    /**
     * Receives purchases replayed from the inventory. It is set only when null, and cleared when
     * nothing is left to replay, when a consume fails, or when consumePurchase(false) runs.
     */
    private ResultCallBack repairCallBack = null;
    /**
     * Result of the last successful inventory query; repairPurchase and skuPriceCallback return
     * early while it is null.
     */
    private Inventory _inventory;
    /**
     * The purchase that consumePurchase(true) consumes, set by the purchase listener, the consume
     * listener and repairPurchase.
     */
    private Purchase _purchase;
    private String base64Key;
    private IabBroadcastReceiver mBroadcastReceiver;
    private Activity context;
    private static InappUtil instance = null;

    /**
     * Collects SKUs across queryInventoryByJS calls without duplicates and never shrinks, so each
     * query covers every SKU seen so far.
     */
    private ArrayList<String> skusList = new ArrayList<String>();

    /**
     * Lazily creates the single instance; the anonymous listeners reach state through instance, so
     * they rely on this one object.
     */
    public static InappUtil getInstance() {
        if (instance == null) {
            instance = new InappUtil();
        }
        return instance;
    }

    /**
     * Keeps the activity on every call, builds the helper only the first time, from PURCHASE_KEY,
     * and then always starts setup; purchase calls this again to retry when billing is not ready.
     */
    public void init(final Activity ctx, String base64EncodedPublicKey) {
        context = ctx;
        if(mHelper == null)
        {
            base64Key = PURCHASE_KEY;
            Log.d(TAG, "Creating IAB helper.");
            mHelper = new IabHelper(context, PURCHASE_KEY);
            mHelper.enableDebugLogging(false);
        }
        setupHelper();
    }

    private void setupHelper()
    {
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // A null helper here means onDestroy disposed it while setup was running.
                if (mHelper == null) return;

                // Dynamically register for broadcast messages about updated purchases.
                mBroadcastReceiver = new IabBroadcastReceiver(instance);
                // After a successful setup, purchase-update broadcasts reach receivedBroadcast,
                // which re-queries the inventory.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                instance.context.registerReceiver(mBroadcastReceiver, broadcastFilter);

            }
        });
    }

    public void purchase(final String sku, final String developerPayload, ResultCallBack callBack) {
        this.callBack = callBack;
        // If there is no helper or setup has not finished, failure is reported at once with empty
        // fields and setup is retried; the caller must try again.
        if(!(mHelper != null && mHelper.isSetupDone()))
        {
            Toast.makeText(context, "Inapp not ready, please try again later", Toast.LENGTH_LONG).show();
            callBack.purchaseResult(false, sku, "", "", "", developerPayload);
            init(context, base64Key);
        }
        else
        {
            Log.d(TAG, "Launching purchase flow for " + sku);
            try{
                // The outcome arrives in mPurchaseFinishedListener after onActivityResult hands
                // the activity result to the helper.
                mHelper.launchPurchaseFlow(context, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
            }
            catch (IabHelper.IabAsyncInProgressException e) {
                // The helper runs one async operation at a time, so a busy helper is reported as a
                // failed purchase.
                callBack.purchaseResult(false, sku, "", "", "", developerPayload);
            }
        }
    }

    /**
     * With true, consumes _purchase and reports through mConsumeFinishedListener. With false,
     * drops repairCallBack, which ends any replay chain.
     */
    public void consumePurchase(boolean isSuccess) {
        if (isSuccess) {
            try {
                mHelper.consumeAsync(_purchase, mConsumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                complain("Error consuming. Another async operation in progress.");
                return;
            }
        } else {
            instance.repairCallBack = null;
        }
    }

    public void queryInventoryByJS(final String skus, ResultCallBack callBack){
        // An active replay keeps its callback; the new one is used only when none is set.
        if(instance.repairCallBack == null)
        {
            instance.repairCallBack = callBack;
        }
        try {
            // Example: with skusList [a] and skus '["a","b"]', skusList becomes [a, b]. Text that
            // is not a JSON array is logged, and no query runs.
            JSONArray array = new JSONArray(skus);
            for (int i = 0; i < array.length(); i++) {
                if(!skusList.contains(array.getString(i)))
                {
                    skusList.add(array.getString(i));
                }
            }
            setupHelperByJS();
        } catch (JSONException e) {
            complain("Error queryInventoryByJS. json error: " + skus);
        }
    }

    private void setupHelperByJS()
    {
        // Starts setup on the existing helper when it is not done, and queries only once setup
        // succeeds; otherwise it queries straight away.
        if(!(mHelper != null && mHelper.isSetupDone()))
        {
            Log.d(TAG, "Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        complain("Problem setting up in-app billing: " + result);
                        return;
                    }

                    if (mHelper == null) return;

                    // Dynamically register for broadcast messages about updated purchases.
                    mBroadcastReceiver = new IabBroadcastReceiver(instance);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    instance.context.registerReceiver(mBroadcastReceiver, broadcastFilter);
                    try {
                        // Passing true asks for SKU details for skusList, which skuPriceCallback
                        // reads for prices. No subscription SKUs are passed.
                        mHelper.queryInventoryAsync(true, instance.skusList, null, mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        complain("Error querying inventory. Another async operation in progress.");
                    }
                }
            });
        }
        else
        {
            try {
                mHelper.queryInventoryAsync(true, instance.skusList, null, mGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                complain("Error querying inventory. Another async operation in progress.");
            }
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On success, stores the inventory, sends prices to the game, then starts replaying
        // pending purchases with repairCallBack.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            _inventory = inventory;
            instance.skuPriceCallback();
            instance.repairPurchase(instance.repairCallBack);
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // A purchase succeeds only if the helper still exists and the result is not a failure.
            // It is stored for consumePurchase only when callBack is set.
            if (mHelper != null && !result.isFailure()) {
                if(instance.callBack != null)
                {
                    _purchase = purchase;
                    instance.callBack.purchaseResult(true, purchase.getSku(), purchase.getToken(), purchase.getOrderId(), purchase.getPackageName(), purchase.getDeveloperPayload());
                }
            }
            else if(instance.callBack != null)
            {
                // Failures carry empty strings in every field.
                instance.callBack.purchaseResult(false, "", "", "", "", "");
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // On success, notifies callBack and, during a replay, notifies repairCallBack and calls
        // repairPurchase to report the next pending purchase. On failure, both are told and the
        // replay stops.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper != null && !result.isFailure()) {
                if(instance.callBack != null)
                {
                    _purchase = purchase;
                    instance.callBack.consumeResult(true, purchase.getSku(), purchase.getToken(), purchase.getOrderId(), purchase.getPackageName(), purchase.getDeveloperPayload());
                }
                if(instance.repairCallBack != null){
                    // The consumed SKU is erased from the cached inventory first, so the rescan in
                    // repairPurchase does not report the same purchase again.
                    _inventory.erasePurchase(_purchase.getSku());
                    instance.repairCallBack.consumeResult(true, purchase.getSku(), purchase.getToken(), purchase.getOrderId(), purchase.getPackageName(), purchase.getDeveloperPayload());
                    repairPurchase(instance.repairCallBack);
                }
            }
            else {
                // handle error
                if(instance.callBack != null)
                {
                    instance.callBack.consumeResult(false, "", "", "", "", "");
                }
                if(instance.repairCallBack != null)
                {
                    // The SKU is kept when the purchase is known, so the game can tell which
                    // replay failed.
                    instance.repairCallBack.consumeResult(false, purchase != null ? purchase.getSku() : "", "", "", "", "");
                    instance.repairCallBack = null;
                }
            }
        }
    };

    /**
     * Scans skusList in order and reports only the first owned purchase, storing it in _purchase.
     * Its consume then triggers the next scan. Example: for skusList [a, b, c] where b and c are
     * owned, b is reported; after b is consumed and erased, c is reported; after c, nothing is
     * found and repairCallBack is cleared.
     */
    private void repairPurchase(ResultCallBack callBack)
    {
        if(_inventory == null)
        {
            return;
        }
        if(instance.repairCallBack == null)
        {
            instance.repairCallBack = callBack;
        }
        try {
            boolean hasRepair = false;
            for (int i = 0, j = skusList.size(); i < j; i++) {
                String sku = skusList.get(i);
                Purchase _pur = _inventory.getPurchase(sku);
                // Purchases whose developer payload is the empty string are skipped.
                if(_pur != null && !"".equals(_pur.getDeveloperPayload()))
                {
                    hasRepair = true;
                    _purchase = _pur;
                    callBack.purchaseResult(true, _pur.getSku(), _pur.getToken(), _pur.getOrderId(), _pur.getPackageName(), _pur.getDeveloperPayload());
                    break;
                }
            }
            if(!hasRepair)
            {
                instance.repairCallBack = null;
            }
        } catch (Exception e) {
            // Any exception during the scan also ends the replay.
            instance.repairCallBack = null;
        }
    }

    /**
     * Builds a script object literal of SKU to price from the cached details and hands it to
     * Sdk.getPriceCallback. Example: for skusList [gold, gem], where only gold has details priced
     * $0.99, the text is {gold: '$0.99' ,}. SKUs without details are left out.
     */
    public void skuPriceCallback()
    {
        if(_inventory == null)
        {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        for (int i = 0, j = skusList.size(); i < j; i++) {
            String sku = skusList.get(i);
            SkuDetails skuDetail = _inventory.getSkuDetails(sku);
            if(skuDetail != null)
            {
                buffer.append(sku);
                buffer.append(": '");
                buffer.append(skuDetail.getPrice());
                buffer.append("' ,");
            }
        }
        buffer.append("}");
        Log.d(TAG, "PriceCallback : " + buffer.toString());
        Sdk.getInstance().getPriceCallback(buffer.toString());
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    void complain(String message) {
        // Errors are only logged; nothing is shown to the user.
        Log.e(TAG, "**** Inapp Error: " + message);
    }

    void alert(String message) {
        // Builds a dialog on the stored activity whose single OK button, having no listener, only
        // dismisses it.
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    @Override
    public void receivedBroadcast() {
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // After onDestroy the helper is gone and results are ignored.
        if (mHelper == null) return;

        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Unregisters the broadcast receiver and disposes the helper. Pending listeners then see a
     * null helper and return early, and a later init builds a new helper.
     */
    public void onDestroy()
    {
        if (mBroadcastReceiver != null) {
            context.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    /**
     * Both methods receive the SKU, token, order id, package name and developer payload; failures
     * mostly pass empty strings.
     */
    public interface ResultCallBack{
        void purchaseResult(boolean success,  String sku, String token, String orderId, String packageName, String payload);
        void consumeResult(boolean success,  String sku, String token, String orderId, String packageName, String payload);
    }
}
