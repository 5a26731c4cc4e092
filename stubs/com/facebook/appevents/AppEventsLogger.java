/*
 * Events go only to Logcat; unlike the real logger, nothing is sent.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** Stand-in for Facebook's app-events logger (an analytics service, not rebuilt): logs each event. */
public class AppEventsLogger {

    private static final String TAG = "Facebook";

    public static AppEventsLogger newLogger(Context context) {
        Log.d(TAG, "newLogger " + context.getPackageName());
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        StringBuilder params = new StringBuilder();
        for (String key : parameters.keySet()) {
            params.append(' ').append(key).append('=').append(parameters.get(key));
        }
        Log.d(TAG, "logEvent " + eventName + " " + valueToSum + params);
    }
}
