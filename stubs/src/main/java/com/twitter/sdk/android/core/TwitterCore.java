/*
 * Stand-in for Twitter Kit (TwitterCore). OAuth1aService makes no session, so none is kept.
 */
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore sInstance = new TwitterCore();

    public static TwitterCore getInstance() {
        return sInstance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return Twitter.sAuthConfig;
    }

    public SessionManager getSessionManager() {
        return new SessionManager();
    }

    public static class SessionManager {
        public void clearActiveSession() {
        }
    }
}
