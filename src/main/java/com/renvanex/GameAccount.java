/*
 * Singleton created lazily on the first getInstance call; init only stores the activity it is
 * given.
 */
package com.renvanex;

import org.cocos2dx.javascript.AppActivity;

public class GameAccount {

    private static GameAccount instance = null;

    private AppActivity context;

    public static GameAccount getInstance() {
        if (instance == null) {
            instance = new GameAccount();
        }
        return instance;
    }

    public void init(AppActivity ctx) {
        this.context = ctx;
    }
}
