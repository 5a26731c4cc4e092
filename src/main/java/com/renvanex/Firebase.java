/*
 * Looks up the FirebaseAnalytics instance for the activity when constructed and keeps it.
 */
package com.renvanex;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.javascript.AppActivity;

public class Firebase {

    private FirebaseAnalytics analytics;

    public Firebase(AppActivity ctx) {
        analytics = FirebaseAnalytics.getInstance(ctx);
    }
}
