package com.up.ads;

import android.util.Log;

/** Stand-in for the UPLTV ads SDK (an ad service, not rebuilt): logs the lifecycle it is handed. */
public class UPAdsSdk {

    public static void onResume() {
        Log.d("UPLTV", "onResume");
    }

    public static void onPause() {
        Log.d("UPLTV", "onPause");
    }
}
