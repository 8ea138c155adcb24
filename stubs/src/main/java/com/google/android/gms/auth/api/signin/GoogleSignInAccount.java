/*
 * Stand-in for Google Play services sign-in (GoogleSignInAccount).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mId;
    private final String mIdToken;

    public GoogleSignInAccount(String id, String idToken) {
        mId = id;
        mIdToken = idToken;
    }

    public String getId() {
        return mId;
    }

    /**
     * Gives the stored token whatever the sign-in options asked, unlike Play services, which gives
     * null unless requestIdToken was set.
     */
    public String getIdToken() {
        return mIdToken;
    }
}
