/*
 * Constructing it starts the Adsforce SDK once, with this class's app key and the given activity.
 */
package com.renvanex;

import com.adsforce.sdk.AdsforceSdk;

import org.cocos2dx.javascript.AppActivity;

public class Adsforce {

    private static final String ADSFORCE_APP_KEY = "YOUR_ADSFORCE_APP_KEY";

    public Adsforce(AppActivity ctx) {
        AdsforceSdk.init(ctx, ADSFORCE_APP_KEY);
    }
}
