/*
 * Google sign-in for the game. login reuses the last signed-in account or starts the sign-in
 * screen, and the host must forward that screen's result to onActivityResult. Each account found,
 * including the one re-read on every resume, goes through handOn to Sdk's loginCallback.
 */
package com.renvanex;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.cocos2dx.javascript.AppActivity;

public class GoogleSdk {

    private static final String TAG = "GoogleSdk";
    /**
     * Request code that onActivityResult uses to pick out the sign-in screen's result from other
     * activity results.
     */
    private static final int RC_SIGN_IN = 9001;

    private AppActivity context;
    private GoogleSignInClient signInClient;

    public GoogleSdk(AppActivity ctx) {
        this.context = ctx;
        signInClient = GoogleSignIn.getClient(ctx);
    }

    public void login() {
        if (!handOn(GoogleSignIn.getLastSignedInAccount(context))) {
            Log.d(TAG, "Starting Google sign-in.");
            context.startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
        }
    }

    public void onResume() {
        handOn(GoogleSignIn.getLastSignedInAccount(context));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored here; a null account from the result only
        // logs the result code.
        if (requestCode == RC_SIGN_IN && !handOn(GoogleSignIn.getSignedInAccountFromIntent(data))) {
            Log.d(TAG, "Google sign-in failed or cancelled, result: " + resultCode);
        }
    }

    /**
     * Returns whether an account was present; true means it has already been passed to
     * loginCallback.
     */
    private boolean handOn(GoogleSignInAccount account) {
        if (account == null) {
            return false;
        }
        Log.d(TAG, "Signed in: " + account.getId());
        Sdk.getInstance().loginCallback(account.getId(), account.getDisplayName());
        return true;
    }
}
