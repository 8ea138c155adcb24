/*
 * Stand-in for Twitter Kit (internal.TwitterApi): the authorize page's host (never fetched).
 */
package com.twitter.sdk.android.core.internal;

public class TwitterApi {
    public String getBaseHostUrl() {
        return "https://api.twitter.com";
    }
}
