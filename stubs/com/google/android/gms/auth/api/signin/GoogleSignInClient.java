package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/** Stand-in for Play services' sign-in client: its intent starts the sign-in screen. */
public class GoogleSignInClient {

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
