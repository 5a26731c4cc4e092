/*
 * Parses a product details JSON into sku and price; a missing productId throws JSONException,
 * while a missing price gives an empty string.
 */
package inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, parsed from Play's details JSON. */
public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
