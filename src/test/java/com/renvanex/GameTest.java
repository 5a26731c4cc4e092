/*
 * Robolectric tests that start AppActivity with PlayStoreBillingService bound to the Play Store's
 * billing intent, then check what the game's Sdk does. Effects are judged from log lines by tag,
 * the JavaScript bridge's log, started activities, toasts, and the shadow application's bound
 * services and receivers. Billing setup finishes only after the main looper is idled, because the
 * service connection and posted work wait there; the helpers below do that idling. Each test
 * builds a fresh activity, and finish tears it down unless the test already destroyed it.
 */
package com.renvanex;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Its receiver is registered only when billing setup succeeds, and sending it starts a new
     * inventory query.
     */
    private static final Intent PURCHASES_UPDATED = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
    private Application app;
    private ActivityController<AppActivity> game;
    private AppActivity activity;
    private PlayStoreBillingService store;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Two priced products; the store's getBuyIntent refuses any sku not in this map.
        Map<String, String> catalog = new HashMap<String, String>();
        catalog.put("sku_a", "$0.99");
        catalog.put("sku_b", "$1.99");
        store = new PlayStoreBillingService(app, catalog);
        // Binding the exact intent that IabHelper.startSetup builds, its action plus the
        // com.android.vending package, delivers store as the service binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
        // setup() runs create, start and resume, so Sdk init and onResume have already run before
        // each test.
        game = Robolectric.buildActivity(AppActivity.class).setup();
        activity = game.get();
    }

    @After
    public void finish() {
        // Tests that destroy the activity themselves would otherwise have it destroyed twice.
        if (!activity.isDestroyed()) {
            game.pause().stop().destroy();
        }
    }

    /**
     * Joins every message logged under the tag, in order, one per line.
     */
    private static String log(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    private static String js() {
        return log(Cocos2dxJavascriptJavaBridge.TAG);
    }

    /**
     * Idling delivers the queued onServiceConnected, so setup and its callback complete before the
     * test goes on.
     */
    private void setUpBilling() {
        Sdk.initPurchase(InappUtil.PURCHASE_KEY);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Replays the store's answer as the result of the last launched intent sender. Its request
     * code is reused so IabHelper recognises the result, and idling then runs any queued work.
     */
    private void answerPurchaseScreen() {
        ActivityResult answer = store.purchaseScreenResult();
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                answer.getResultCode(), answer.getResultData());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startSetsUpSdk() {
        assertTrue(app instanceof MyApplication);
        // Each SDK start is seen only through the line logged under that SDK's tag.
        assertTrue(log("AppsFlyer").contains("startTracking YOUR_APPSFLYER_DEV_KEY com.renvanex"));
        assertTrue(log("Facebook").contains("newLogger"));
        assertTrue(log("FirebaseAnalytics").contains("getInstance"));
        assertTrue(log("Adsforce").contains("init YOUR_ADSFORCE_APP_KEY"));
        assertTrue(log("UPLTV").contains("onResume"));
    }

    @Test
    public void logEventReachesFacebookAndAppsFlyer() {
        Sdk.logEvent("ad_show_ok", 2, "{\"type\":\"video\",\"placeId\":\"p1\"}");
        // Either order of the two params is accepted, and the 2 shows as 2.0 because FB passes it
        // on as a double value.
        assertTrue(log("Facebook").matches("(?s).*logEvent ad_show_ok 2.0 (type=video placeId=p1|placeId=p1 type=video)\n.*"));
        String appsFlyer = log("AppsFlyer");
        assertTrue(appsFlyer.contains("trackEvent af_ad_view") && appsFlyer.contains("af_adrev_ad_type=video")
                && appsFlyer.contains("af_adrev_placement_id=p1"));
        // An ad event without a type is reported with the type unknown.
        Sdk.logEvent("ad_show_ok", 0, "{}");
        assertTrue(log("AppsFlyer").contains("af_adrev_ad_type=unknown"));
        Sdk.logEvent("purchase_ok", 0, "{\"sku\":\"gem_1\",\"price\":\"0.99\"}");
        appsFlyer = log("AppsFlyer");
        assertTrue(appsFlyer.contains("trackEvent af_purchase") && appsFlyer.contains("af_content_id=gem_1")
                && appsFlyer.contains("af_revenue=0.99") && appsFlyer.contains("af_currency=USD"));
        // Other events, here level_up, reach AppsFlyer under their own name with their params as
        // given.
        Sdk.logEvent("level_up", 0, "{\"level\":\"3\"}");
        assertTrue(log("AppsFlyer").contains("trackEvent level_up {level=3}"));
    }

    @Test
    public void rateOpensMarket() {
        Sdk.rate();
        assertEquals("market://details?id=com.renvanex", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void getMetadataReadsManifest() {
        assertEquals("YOUR_FACEBOOK_APP_ID", Sdk.getMetadata("com.facebook.sdk.ApplicationId"));
        assertEquals("12451000", Sdk.getMetadata("com.google.android.gms.version"));
        // A key absent from the manifest's metadata gives the string ERROR, not null.
        assertEquals("ERROR", Sdk.getMetadata("missing"));
    }

    @Test
    public void lifecycleReachesUpltv() {
        game.pause();
        // The setup's resume logged onResume first, so pausing appends onPause after it.
        assertTrue(log("UPLTV").endsWith("onResume\nonPause\n"));
        game.resume();
        assertTrue(log("UPLTV").endsWith("onPause\nonResume\n"));
    }

    @Test
    public void initPurchaseSetsUpBillingAndSignIn() {
        setUpBilling();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(shadowOf(app).hasReceiverForIntent(PURCHASES_UPDATED));
        // With no account signed in yet, billing init also starts the sign-in screen for a result.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void billingWithoutPlayStoreIsComplainedOf() {
        // Makes bindService return false, so IabHelper reports billing unavailable at once and no
        // receiver is registered.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        setUpBilling();
        assertTrue(log("InappUtil").contains("Problem setting up in-app billing"));
        assertFalse(shadowOf(app).hasReceiverForIntent(PURCHASES_UPDATED));
    }

    @Test
    public void signInReachesGame() {
        setUpBilling();
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The apostrophe in the display name must arrive escaped inside the single-quoted
        // JavaScript string.
        shadowOf(activity).receiveResult(screen, RESULT_OK, new Intent().putExtra("id", "1").putExtra("displayName", "O'Neil"));
        assertTrue(js().contains("Sdk.ins().loginCallback('1', 'O\\'Neil')"));
        shadowOf(activity).receiveResult(screen, RESULT_OK, new Intent().putExtra("id", "2").putExtra("displayName", "Bea"));
        // A second sign-in result reports the new account as the latest call.
        assertTrue(js().endsWith("Sdk.ins().loginCallback('2', 'Bea')\n"));
        // Clearing the log first shows that the callback below comes from the resume, which
        // re-reports the last signed-in account.
        ShadowLog.clear();
        game.pause().resume();
        assertTrue(js().contains("Sdk.ins().loginCallback('2', 'Bea')"));
    }

    @Test
    public void cancelledSignInHandsNothingOn() {
        setUpBilling();
        // A cancelled result with no data hands no account on, neither now nor on the next resume.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        game.pause().resume();
        assertFalse(js().contains("loginCallback"));
    }

    @Test
    public void queryInventoryReportsPricesAndComplainsOfBadJson() {
        setUpBilling();
        Sdk.queryInventoryByJS("[\"sku_a\",\"sku_b\"]");
        shadowOf(getMainLooper()).idle();
        // Only the latest price callback is examined; each known sku appears in it as sku: 'price'
        // ,.
        String prices = js().substring(js().lastIndexOf("getPriceCallback({"));
        assertTrue(prices.contains("sku_a: '$0.99' ,") && prices.contains("sku_b: '$1.99' ,"));
        // The unterminated array must be logged as a JSON error showing the raw text.
        Sdk.queryInventoryByJS("[\"sku_a\"");
        assertTrue(log("InappUtil").contains("json error: [\"sku_a\""));
    }

    @Test
    public void purchaseBeforeSetupFailsWithToast() {
        // The looper is not idled here, so the service connection has not arrived and setup is
        // unfinished when purchase runs. The failure callback echoes the sku and the order id.
        Sdk.initPurchase(InappUtil.PURCHASE_KEY);
        Sdk.purchase("sku_a", "order_1");
        assertEquals("Inapp not ready, please try again later", ShadowToast.getTextOfLatestToast());
        assertTrue(js().contains("Sdk.ins().purchaseCallback(false, \"sku_a\", \"\", \"\", \"\", \"order_1\")"));
    }

    @Test
    public void unpaidPurchaseFailsAndNothingIsConsumed() {
        setUpBilling();
        Sdk.purchase("sku_a", "order_1");
        // The store answers unpaid by default, which comes back as a cancelled result, so the
        // purchase fails with empty fields.
        answerPurchaseScreen();
        assertTrue(js().contains("Sdk.ins().purchaseCallback(false, \"\", \"\", \"\", \"\", \"\")"));
        // Nothing was bought, so consuming reports failure as well.
        Sdk.consumePurchase();
        shadowOf(getMainLooper()).idle();
        assertTrue(js().contains("Sdk.ins().consumeCallback(false, \"\", \"\", \"\", \"\",\"\")"));
    }

    @Test
    public void paidPurchaseWithoutTheAppsSignatureIsRefused() {
        // Paid answers are signed with the store's own key, which PURCHASE_KEY cannot verify.
        store.answerPaid(true);
        setUpBilling();
        Sdk.purchase("sku_b", "order_2");
        answerPurchaseScreen();
        assertTrue(js().contains("Sdk.ins().purchaseCallback(false, \"\", \"\", \"\", \"\", \"\")"));
        // The store still lists the purchase as owned, so the inventory query meets it, logs the
        // failed check and leaves it out.
        Sdk.queryInventoryByJS("[\"sku_b\"]");
        shadowOf(getMainLooper()).idle();
        assertTrue(log("IabHelper").contains("verification FAILED"));
        // Neither the purchase result nor the query may produce a success callback.
        assertFalse(js().contains("purchaseCallback(true"));
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesAgain() {
        setUpBilling();
        // The broadcast is delivered on the main looper, and the receiver then starts an inventory
        // query whose result reaches the price callback.
        app.sendBroadcast(PURCHASES_UPDATED);
        shadowOf(getMainLooper()).idle();
        assertTrue(log("InappUtil").contains("Query inventory was successful."));
        assertTrue(js().contains("Sdk.ins().getPriceCallback("));
    }

    @Test
    public void destroyUnregistersAndDisposesBilling() {
        setUpBilling();
        // Destroying the activity must unregister the receiver and unbind the billing service
        // exactly once.
        game.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(PURCHASES_UPDATED));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
