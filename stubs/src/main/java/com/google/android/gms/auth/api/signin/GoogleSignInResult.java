/*
 * Stand-in for Google Play services sign-in (GoogleSignInResult): the account, or the status.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount mAccount;
    private final Status mStatus = new Status();
    private final String mStatusText;

    public GoogleSignInResult(GoogleSignInAccount account, int statusCode, String message) {
        mAccount = account;
        mStatusText = "Status{statusCode=" + statusCode + ", message=" + message + "}";
    }

    public boolean isSuccess() {
        return mAccount != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Gives only text here; Play services' Status also exposes the code through getStatusCode().
     */
    public class Status {
        @Override
        public String toString() {
            return mStatusText;
        }
    }
}
