/*
 * Stand-in for Twitter Kit (internal.oauth.OAuth1aService): the OAuth 1.0a token exchange without
 * a server. The redirect's oauth_verifier is the id of the user who authorized.
 */
package com.twitter.sdk.android.core.internal.oauth;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.internal.TwitterApi;

import java.util.UUID;

public class OAuth1aService {
    private final TwitterCore mCore;
    private final TwitterApi mApi;
    private final String mCallbackUrl;

    public OAuth1aService(TwitterCore core, TwitterApi api, String callbackUrl) {
        mCore = core;
        mApi = api;
        mCallbackUrl = callbackUrl;
    }

    public void requestTempToken(Callback<OAuthResponse> callback) {
        if (mCore.getAuthConfig() == null || mCallbackUrl == null) {
            callback.failure(new TwitterException("Consumer key or callback URL is not set"));
            return;
        }
        // No server call, unlike Twitter Kit: token and secret are a random UUID split at its
        // first hyphen.
        String[] random = UUID.randomUUID().toString().split("-", 2);
        callback.success(new Result<OAuthResponse>(new OAuthResponse(new TwitterAuthToken(random[0], random[1]), 0)));
    }

    public String getAuthorizeUrl(TwitterAuthToken requestToken) {
        return mApi.getBaseHostUrl() + "/oauth/authorize?oauth_token=" + requestToken.token;
    }

    public void requestAccessToken(Callback<OAuthResponse> callback, TwitterAuthToken requestToken, String verifier) {
        if (requestToken == null || !verifier.matches("[0-9]+")) {
            callback.failure(new TwitterException("Invalid oauth_verifier"));
            return;
        }
        // No exchange, unlike Twitter Kit: verifier "42" gives user id 42 and token "42-" plus the
        // temporary token.
        TwitterAuthToken token = new TwitterAuthToken(verifier + "-" + requestToken.token, requestToken.secret);
        callback.success(new Result<OAuthResponse>(new OAuthResponse(token, Long.parseLong(verifier))));
    }
}
