/*
 * Stand-in for Google Play services sign-in (GoogleSignInOptions): the client id an id token is
 * asked for, and whether the email is asked too.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();
    String mServerClientId;
    boolean mRequestEmail;

    public static class Builder {
        private final GoogleSignInOptions mOptions = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions options) {
            mOptions.mServerClientId = options.mServerClientId;
            mOptions.mRequestEmail = options.mRequestEmail;
        }

        public Builder requestIdToken(String serverClientId) {
            mOptions.mServerClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            mOptions.mRequestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return mOptions;
        }
    }
}
