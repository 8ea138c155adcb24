/*
 * Stand-in for Google Play services sign-in (GoogleSignInClient): the sign-in screen's intent, and
 * silent sign-in, which gives the last signed-in account, if any.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("client_id", mOptions.mServerClientId)
                .putExtra("email", mOptions.mRequestEmail);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return new Task<GoogleSignInAccount>(GoogleSignIn.sLastAccount != null, GoogleSignIn.sLastAccount);
    }

    public Task<Void> signOut() {
        GoogleSignIn.sLastAccount = null;
        return new Task<Void>(true, null);
    }
}
