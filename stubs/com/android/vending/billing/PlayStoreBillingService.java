/*
 * Serves the billing calls from an in-memory catalog and an owned map keyed by purchase token.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service (Google Play is not rebuilt here). Its catalog (sku to
 * price) comes from whoever starts it. The purchase screen answers unpaid (cancelled) unless a test's own
 * call to answerPaid makes it pay; it signs with its own key, never the app's.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {

    private final Context context;
    private final Map<String, String> catalog;
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private boolean paid;
    private String buySku;
    private String buyPayload;

    public PlayStoreBillingService(Context context, Map<String, String> catalog) {
        this.context = context;
        this.catalog = catalog;
    }

    public void answerPaid(boolean paid) {
        this.paid = paid;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(sku)) {
                // Only productId and price are given; Play's details also carry fields such as
                // title and type.
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"price\":" + JSONObject.quote(catalog.get(sku)) + "}");
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /**
     * Unlike Play, this sells an sku that is already owned and unconsumed, since owned is keyed by
     * token.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalog.containsKey(sku)) {
            return response(4);
        }
        buySku = sku;
        buyPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** What the purchase screen of the last buy intent hands back to the activity. */
    public ActivityResult purchaseScreenResult() {
        if (!paid) {
            return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        String token = UUID.randomUUID().toString();
        String json = String.format("{\"orderId\":\"GPA.%s\",\"packageName\":%s,\"productId\":%s,\"purchaseTime\":%d,"
                + "\"purchaseState\":0,\"developerPayload\":%s,\"purchaseToken\":\"%s\"}", UUID.randomUUID(),
                JSONObject.quote(context.getPackageName()), JSONObject.quote(buySku), System.currentTimeMillis(),
                JSONObject.quote(buyPayload), token);
        String signature;
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            // A new key pair is generated for each purchase.
            signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
            signer.update(json.getBytes("UTF-8"));
            signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, new String[] {json, signature});
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    /**
     * Ignores the continuation token and leaves out INAPP_PURCHASE_ITEM_LIST, which Play also
     * returns.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
