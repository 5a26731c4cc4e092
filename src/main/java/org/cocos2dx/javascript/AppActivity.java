/*
 * Cocos2d-x host activity that starts the Sdk singleton in onCreate and forwards lifecycle events
 * and activity results to it.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import com.renvanex.Sdk;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the engine's own setup comes before Sdk receives this
        // activity.
        Sdk.getInstance().init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Sdk.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Sdk.getInstance().onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of screens started for a result reach Sdk only through this call.
        Sdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Sdk is torn down before super.onDestroy, the reverse of onCreate's order.
        Sdk.getInstance().onDestroy();
        super.onDestroy();
    }
}
