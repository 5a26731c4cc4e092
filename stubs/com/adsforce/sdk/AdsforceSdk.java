package com.adsforce.sdk;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Adsforce SDK (an ad service, not rebuilt): logs its start. */
public class AdsforceSdk {

    public static void init(Context context, String appKey) {
        Log.d("Adsforce", "init " + appKey + " " + context.getPackageName());
    }
}
