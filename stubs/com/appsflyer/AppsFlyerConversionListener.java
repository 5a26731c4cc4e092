package com.appsflyer;

import java.util.Map;

/** Stand-in for AppsFlyer's conversion listener (the AppsFlyer SDK is not served here). */
public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> map);

    void onInstallConversionFailure(String s);

    void onAppOpenAttribution(Map<String, String> map);

    void onAttributionFailure(String s);
}
