/*
 * Stand-in for Twitter Kit (internal.oauth.OAuthResponse).
 */
package com.twitter.sdk.android.core.internal.oauth;

import com.twitter.sdk.android.core.TwitterAuthToken;

/**
 * Lacks Twitter Kit's userName field.
 */
public class OAuthResponse {
    public final TwitterAuthToken authToken;
    public final long userId;

    public OAuthResponse(TwitterAuthToken authToken, long userId) {
        this.authToken = authToken;
        this.userId = userId;
    }
}
