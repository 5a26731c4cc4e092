package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for Play services' Google sign-in (a sign-in service, not rebuilt). The account comes from
 * the sign-in screen's result intent (extras "id" and "displayName"), which the host supplies; the last
 * one is remembered in the app's preferences.
 */
public class GoogleSignIn {

    private static final String PREFS = "GoogleSignIn";
    private static Context context;

    public static GoogleSignInClient getClient(Activity activity) {
        context = activity.getApplicationContext();
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        return id == null ? null : new GoogleSignInAccount(id, prefs.getString("displayName", null));
    }

    /** Null for a cancelled or failed sign-in. */
    public static GoogleSignInAccount getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return null;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("id", data.getStringExtra("id"))
                .putString("displayName", data.getStringExtra("displayName")).commit();
        return getLastSignedInAccount(context);
    }
}
