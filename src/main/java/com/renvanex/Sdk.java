/*
 * Bridges the Cocos2d-x JavaScript game and native Android services through a singleton. Static
 * entry points switch to the UI thread to drive billing through InappUtil, event logging through
 * fb and AppsFlyer, store rating and manifest metadata lookups. Results travel back as script
 * calls run on the GL thread through Cocos2dxJavascriptJavaBridge.evalString, with string
 * arguments escaped. getInstance().init must run with the game activity before any static method,
 * since each one dereferences _instance and its context. The activity's lifecycle and activity
 * results are forwarded through onResume, onPause, onActivityResult and onDestroy.
 */
package com.renvanex;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class Sdk {

    /**
     * Stays null until getInstance runs; the static methods use it directly.
     */
    private static Sdk _instance = null;

    private AppActivity context;

    private FB fb;
    private Firebase firebase;
    private Adsforce adsforce;
    private Upltv upltv;
    private GoogleSdk googleSdk;

    public static Sdk getInstance() {
        if (_instance == null) {
            _instance = new Sdk();
        }
        return _instance;
    }

    /**
     * Each call stores the activity, initialises GameAccount and builds a fresh set of service
     * objects.
     */
    public void init(final AppActivity ctx) {
        this.context = ctx;

        GameAccount.getInstance().init(ctx);

        fb = new FB(this.context);
        firebase = new Firebase(this.context);
        adsforce = new Adsforce(this.context);
        upltv = new Upltv();
        googleSdk = new GoogleSdk(this.context);

    }

    /**
     * On the UI thread, sets up billing with the game activity and key, then starts
     * googleSdk.login.
     */
    public static void initPurchase(final String key) {
        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InappUtil.getInstance().init(_instance.context, key);

                _instance.googleSdk.login();
            }
        });
    }

    /**
     * extraStr must be a JSON object. Every entry goes to fb as a string, and AppsFlyer gets a
     * mapped event. Example: ad_show_ok with '{"type":"video","placeId":"p1"}' becomes af_ad_view
     * with af_adrev_ad_type video and af_adrev_placement_id p1; missing keys become unknown.
     */
    public static void logEvent(final String eventName, final int eventType, final String extraStr) {

        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                HashMap<String, String> extra = gson.fromJson(extraStr, HashMap.class);
                Bundle bundle = new Bundle();
                for(HashMap.Entry<String, String> entry : extra.entrySet()){
                    // String.valueOf is used because Gson can store JSON numbers in this untyped
                    // map as Double.
                    bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
                }
                _instance.fb.logEvent(eventName, eventType, bundle);

                if(eventName.equalsIgnoreCase("ad_show_ok")){
                    String adType = "unknown";
                    if(extra.containsKey("type")) {
                        adType = extra.get("type");
                    }

                    String adPlaceId = "unknown";
                    if(extra.containsKey("placeId")) {
                        adPlaceId = extra.get("placeId");
                    }

                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_adrev_ad_type", adType);
                    eventValue.put("af_adrev_placement_id", adPlaceId);

                    AppsFlyerLib.getInstance().trackEvent(_instance.context, "af_ad_view", eventValue);
                } else if(eventName.equalsIgnoreCase("purchase_ok")){
                    String sku = "unknown";
                    if(extra.containsKey("sku")) {
                        sku = extra.get("sku");
                    }
                    // Price defaults to 0 and is parsed with Double.valueOf; the currency is
                    // always sent as USD.
                    Double price = 0d;
                    if(extra.containsKey("price")) {
                        price = Double.valueOf(extra.get("price"));
                    }

                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_content_id", sku);
                    eventValue.put("af_revenue", price);
                    eventValue.put("af_currency", "USD");

                    AppsFlyerLib.getInstance().trackEvent(_instance.context, "af_purchase", eventValue);
                } else{
                    // Any other event name is sent to AppsFlyer unchanged, with every extra entry
                    // copied as is.
                    Map eventValue = new HashMap<String, Object>();
                    Iterator iter =  extra.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        eventValue.put(entry.getKey(), entry.getValue());
                    }

                    AppsFlyerLib.getInstance().trackEvent(_instance.context, eventName, eventValue);
                }
            }
        });
    }

    public static void rate() {
        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens this package's store listing through a market: URI.
                String url = "market://details?id=" + _instance.context.getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                _instance.context.startActivity(i);
            }
        });
    }

    /**
     * Returns the manifest meta-data value as text, trying a string and then an integer. Example:
     * an integer 42 gives "42". A missing key, an integer value of -1, or a failed package lookup
     * gives "ERROR".
     */
    public static String getMetadata(String metadata) {
        String string = "ERROR";
        ApplicationInfo appInfo;
        try {
            appInfo = _instance.context.getPackageManager().getApplicationInfo(_instance.context.getPackageName(), PackageManager.GET_META_DATA);
            string = appInfo.metaData.getString(metadata);
            if (string == null) {
                int pID = appInfo.metaData.getInt(metadata, -1);
                if (pID == -1) {
                    string = "ERROR";
                } else {
                    string = String.valueOf(pID);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return string;
    }

    public static void purchase(final String sku, final String orderId) {
        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // orderId becomes the developer payload of the purchase, and both results are
                // passed on to the game script.
                InappUtil.getInstance().purchase(sku, orderId, new InappUtil.ResultCallBack() {
                    @Override
                    public void purchaseResult(boolean success, String sku, String token, String orderId, String packageName, String payload) {
                        _instance.purchaseCallback(success, sku, token, orderId, packageName, payload);
                    }

                    @Override
                    public void consumeResult(boolean success, String sku, String token, String orderId, String packageName, String payload) {
                        _instance.consumeCallback(success, sku, token, orderId, packageName, payload);
                    }
                });
            }
        });
    }

    public static void consumePurchase() {
        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Always consumes the purchase that InappUtil last stored.
                InappUtil.getInstance().consumePurchase(true);
            }
        });
    }

    public static void queryInventoryByJS(final String skus) {
        _instance.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // skus is a JSON array of SKU strings. The callback receives purchases replayed
                // from the inventory and their consume results.
                InappUtil.getInstance().queryInventoryByJS(skus, new InappUtil.ResultCallBack() {
                    @Override
                    public void purchaseResult(boolean success, String sku, String token, String orderId, String packageName, String payload) {
                        _instance.purchaseCallback(success, sku, token, orderId, packageName, payload);
                    }

                    @Override
                    public void consumeResult(boolean success, String sku, String token, String orderId, String packageName, String payload) {
                        _instance.consumeCallback(success, sku, token, orderId, packageName, payload);
                    }
                });
            }
        });
    }

    // Escapes a value for use inside a quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            // A null value is returned unchanged, and string concatenation then writes the text
            // null into the script.
            return null;
        }
        // Backslashes are replaced first, because replacing them later would double the
        // backslashes the other replacements add. Example: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The boolean is inserted bare and each string is escaped inside double quotes. Example:
     * success for gold gives purchaseCallback(true, "gold", ...).
     */
    private void purchaseCallback(final boolean isSuccess, final String sku, final String token, final String orderId, final String packageName, final String payload) {
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("var Sdk = __require('Sdk'); Sdk.ins().purchaseCallback(" + isSuccess + ", \"" + escapeJs(sku) + "\", \"" + escapeJs(token) + "\", \"" + escapeJs(orderId) + "\", \"" + escapeJs(packageName) + "\", \"" + escapeJs(payload) + "\")");
            }
        });
    }

    private void consumeCallback(final boolean isSuccess, final String sku, final String token, final String orderId, final String packageName, final String payload) {
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("var Sdk = __require('Sdk'); Sdk.ins().consumeCallback(" + isSuccess + ", \"" + escapeJs(sku) + "\", \"" + escapeJs(token) + "\", \"" + escapeJs(orderId) + "\", \"" + escapeJs(packageName) + "\",\"" + escapeJs(payload) + "\")");
            }
        });
    }

    public void loginCallback(final String userId, final String googleName){
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The arguments are single-quoted here; escapeJs escapes both kinds of quote.
                Cocos2dxJavascriptJavaBridge.evalString("var Sdk = __require('Sdk'); Sdk.ins().loginCallback('" + escapeJs(userId) + "', '" + escapeJs(googleName) + "')");
            }
        });
    }

    public void getPriceCallback(final String json){
        context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The text is inserted unquoted, so it must be a script expression such as the
                // object literal built by skuPriceCallback.
                Cocos2dxJavascriptJavaBridge.evalString("var Sdk = __require('Sdk'); Sdk.ins().getPriceCallback(" + json + ")");
            }
        });
    }

    public void onResume() {
        // Forwarded on resume to upltv and googleSdk; onPause forwards only to upltv.
        upltv.onResume();
        googleSdk.onResume();
    }

    public void onPause() {
        upltv.onPause();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to both InappUtil and googleSdk, in that order.
        InappUtil.getInstance().onActivityResult(requestCode, resultCode, data);
        googleSdk.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        // Only billing is torn down when the activity is destroyed.
        InappUtil.getInstance().onDestroy();
    }
}
