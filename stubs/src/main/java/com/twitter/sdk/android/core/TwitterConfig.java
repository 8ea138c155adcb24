/*
 * Stand-in for Twitter Kit (TwitterConfig).
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
    TwitterAuthConfig mAuthConfig;

    public static class Builder {
        private final TwitterConfig mConfig = new TwitterConfig();

        /**
         * Context ignored, even null; Twitter Kit throws on null.
         */
        public Builder(Context context) {
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            mConfig.mAuthConfig = authConfig;
            return this;
        }

        public TwitterConfig build() {
            return mConfig;
        }
    }
}
