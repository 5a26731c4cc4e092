/*
 * Application subclass with multidex support that starts AppsFlyer attribution when the process
 * starts. Its conversion and attribution callbacks do nothing.
 */
package com.renvanex;

import android.support.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class MyApplication extends MultiDexApplication {

    //Appsflyer code :
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {

            }

            @Override
            public void onInstallConversionFailure(String s) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String s) {

            }
        };
        // init registers the dev key and listener with the application context before
        // startTracking begins tracking for this application.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);

    }
}
