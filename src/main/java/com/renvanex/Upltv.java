/*
 * Passes activity resume and pause on to the UPAdsSdk.
 */
package com.renvanex;

import com.up.ads.UPAdsSdk;

public class Upltv {

    public void onResume() {
        UPAdsSdk.onResume();
    }

    public void onPause() {
        UPAdsSdk.onPause();
    }
}
