/*
 * Stand-in for Twitter Kit (TwitterAuthConfig): with no server, only its presence matters.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
