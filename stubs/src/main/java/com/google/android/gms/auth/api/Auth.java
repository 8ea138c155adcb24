/*
 * Stand-in for Google Play services sign-in (auth.api.Auth): the sign-in screen's result extras
 * "id" and "token" sign that account in; else it fails with the "error" extra, or is cancelled.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) return null;
            String id = data.getStringExtra("id");
            String error = data.getStringExtra("error");
            if (id == null) {
                return new GoogleSignInResult(null, error == null ? 12501 : 13, error == null ? "cancelled" : error);
            }
            GoogleSignIn.sLastAccount = new GoogleSignInAccount(id, data.getStringExtra("token"));
            return new GoogleSignInResult(GoogleSignIn.sLastAccount, 0, "success");
        }
    }
}
