/*
 * Signs a user in to Twitter through the three-step OAuth 1.0a flow. It fetches a temporary
 * request token, opens the authorize URL in a custom tab through BrowserViewHelper, and exchanges
 * the returned oauth_verifier for an access token. The constructor sets up the Twitter SDK, using
 * the configured key and secret only when both are present. login stores the OAuth service and
 * request token in fields that the custom-tab callbacks read later, so a new login replaces the
 * state of an unfinished one. Each failure path shown reports ERROR_CODE_LOGIN_FAILED with a
 * suffix describing the cause.
 */
package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.internal.TwitterApi;
import com.twitter.sdk.android.core.internal.oauth.OAuth1aService;
import com.twitter.sdk.android.core.internal.oauth.OAuthResponse;

import java.util.Map;

import net.talveren.gamelib.core.BrowserViewHelper;
import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

public class TwitterProvider extends SocialProvider {
    private static final String TAG = "TwitterProvider";

    private static final String TWITTER_API_KEY = "twitter_api_key";
    private static final String TWITTER_API_SECRET = "twitter_api_secret";

    /**
     * Built in login and kept so the redirect callback can ask the same service for the access
     * token.
     */
    OAuth1aService mOAuth1aService;

    /**
     * The request token from the first step; requestAccessToken pairs it with the verifier, so it
     * must be set before the redirect arrives.
     */
    TwitterAuthToken mRequestToken;

    public TwitterProvider(Context context) {
        super("twitter");
        String apiKey = getConfig(context, TWITTER_API_KEY);
        String apiSecret = getConfig(context, TWITTER_API_SECRET);
        // Configure Twitter SDK
        if (!TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(apiSecret)) {
            TwitterAuthConfig authConfig = new TwitterAuthConfig(apiKey, apiSecret);
            Twitter.initialize(new TwitterConfig.Builder(context)
                    .twitterAuthConfig(authConfig)
                    .build());
        } else {
            Twitter.initialize(context);
        }
    }

    /**
     * Drops the service and token from an earlier attempt, so a stale request token is never
     * paired with a new verifier.
     */
    private void reset() {
        mOAuth1aService = null;
        mRequestToken = null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void login(final Activity activity, final SocialListener<SocialUserAccount> listener) {
        reset();

        TwitterCore core = TwitterCore.getInstance();
        // The service uses BrowserViewHelper's redirect URL, which is where the authorize page
        // sends the user back to.
        mOAuth1aService = new OAuth1aService(core,
                new TwitterApi(), BrowserViewHelper.getRedirectURL());

        mOAuth1aService.requestTempToken(new Callback<OAuthResponse>() {
            @Override
            public void success(Result<OAuthResponse> result) {
                // The request token is saved before the tab opens because the access-token request
                // in openCustomTab needs it.
                mRequestToken = result.data.authToken;
                String url = mOAuth1aService.getAuthorizeUrl(mRequestToken);
                openCustomTab(activity, url, listener);
            }

            @Override
            public void failure(TwitterException e) {
                if (listener != null) {
                    listener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ":" + e.getMessage());
                }
            }
        });
    }

    private void openCustomTab(Activity activity, String url,
            final SocialListener<SocialUserAccount> listener) {
        BrowserViewHelper.openCustomTabWithUrl(activity, url, new CallbackListener<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> redirectUrlParams) {
                // The redirect carries no oauth_verifier when the user did not approve, so its
                // absence is reported as ":cancel".
                String oauthVerifier = redirectUrlParams.get("oauth_verifier");
                if (oauthVerifier != null) {
                    // accessToken
                    mOAuth1aService.requestAccessToken(new Callback<OAuthResponse>() {
                        @Override
                        public void success(Result<OAuthResponse> result) {
                            if (listener != null) {
                                // The numeric user id becomes its decimal string, for example
                                // 12345 becomes "12345".
                                String userId = Long.toString(result.data.userId);
                                // store token as TOKEN,SECRET
                                String token = result.data.authToken.token + "," + result.data.authToken.secret;
                                SocialUserAccount account = new SocialUserAccount(SOCIAL_PLATFORM_TWITTER, userId, token);
                                listener.onSuccess(account);
                            }
                        }

                        @Override
                        public void failure(TwitterException e) {
                            if (listener != null) {
                                listener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ":" + e.getMessage());
                            }
                        }
                    }, mRequestToken, oauthVerifier);
                } else {
                    if (listener != null) {
                        listener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ":cancel");
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (listener != null) {
                    listener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ":" + errorMessage);
                }
            }
        });
    }

    @Override
    public void logout() {
        // Only the SDK's active session is cleared; the OAuth fields stay until the next login
        // resets them.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
