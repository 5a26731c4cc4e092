/*
 * Parses one purchase JSON string into five read-only fields that IabHelper hands to its listeners
 * and uses for consuming.
 */
package inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, parsed from Play's purchase JSON. */
public class Purchase {

    private final String mSku;
    private final String mToken;
    private final String mOrderId;
    private final String mPackageName;
    private final String mDeveloperPayload;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // getString throws JSONException when a key is missing, so a purchase without productId or
        // purchaseToken cannot be built.
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
        // optString gives an empty string for a missing key, so these three fields are never null.
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        // Only the sku and order id; IabHelper's consume messages and logs are built from this
        // text.
        return "Purchase: " + mSku + " " + mOrderId;
    }
}
