/*
 * Wraps a Facebook AppEventsLogger made for the game activity and passes events straight on to it.
 */
package com.renvanex;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import org.cocos2dx.javascript.AppActivity;

public class FB {

    private AppEventsLogger logger;

    public FB(AppActivity ctx) {
        logger = AppEventsLogger.newLogger(ctx);
    }

    public void logEvent(String eventName, int eventType, Bundle params) {
        // eventType widens to the double value-to-sum argument, so 2 is logged as 2.0.
        logger.logEvent(eventName, eventType, params);
    }
}
