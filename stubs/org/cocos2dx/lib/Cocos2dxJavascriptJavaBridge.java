package org.cocos2dx.lib;

import android.util.Log;

/** Stand-in for the cocos2d-x JavaScript bridge: the game's JavaScript isn't here, so the script is logged. */
public class Cocos2dxJavascriptJavaBridge {

    public static final String TAG = "JavascriptJavaBridge";

    public static void evalString(String script) {
        Log.d(TAG, script);
    }
}
