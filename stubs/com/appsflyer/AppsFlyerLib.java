/*
 * Logs calls to Logcat and sends nothing, unlike the SDK; init never calls its listener.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Stand-in for the AppsFlyer SDK (an analytics service, not rebuilt): logs what it is given. */
public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String devKey;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        Log.d(TAG, "init " + key);
        return this;
    }

    public void startTracking(Application application) {
        Log.d(TAG, "startTracking " + devKey + " " + application.getPackageName());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "trackEvent " + eventName + " " + eventValues);
    }
}
