/*
 * Stand-in for Twitter Kit (TwitterAuthToken): an OAuth 1.0a token and its secret.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
