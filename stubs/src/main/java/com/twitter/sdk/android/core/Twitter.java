/*
 * Stand-in for Twitter Kit (Twitter): keeps the auth config TwitterCore works with.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    static TwitterAuthConfig sAuthConfig;

    public static void initialize(TwitterConfig config) {
        sAuthConfig = config.mAuthConfig;
    }

    /** Without keys: there is no auth config. */
    public static void initialize(Context context) {
        sAuthConfig = null;
    }
}
