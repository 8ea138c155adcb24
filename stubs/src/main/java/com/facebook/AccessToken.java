/*
 * Stand-in for Facebook's Android SDK (AccessToken), with the current one LoginManager keeps.
 */
package com.facebook;

public class AccessToken {
    /**
     * Lives only in memory here; the SDK also persists the current token.
     */
    private static AccessToken sCurrent;
    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
