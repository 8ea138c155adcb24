/*
 * Logs a user in through the Facebook SDK with only the public_profile read permission and reports
 * the user id and access token, or a failure, to a SocialListener. login registers callbacks on
 * the shared LoginManager and starts the flow; those callbacks fire only once the host passes its
 * activity results to onActivityResult. If SDK auto-init was off when the provider was built,
 * login turns it on for the flow and each outcome turns it back off.
 */
package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

public class FacebookProvider extends SocialProvider {
    private static final String TAG = "FacebookProvider";

    private CallbackManager mCallbackManager;

    /**
     * Captured at field initialisation, before the constructor body, so it keeps the app's setting
     * from before any login changed it.
     */
    private boolean mIsPresetAutoInitEnabled = FacebookSdk.getAutoInitEnabled();

    public FacebookProvider(Context context) {
        super("facebook");
        Log.i(TAG, "Facebook AutoInitEnabled = " + mIsPresetAutoInitEnabled);
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void login(Activity activity, final SocialListener<SocialUserAccount> listener) {
        if (!mIsPresetAutoInitEnabled) {
            FacebookSdk.setAutoInitEnabled(true);
            // Enabling auto-init and then calling fullyInitialize readies the SDK before the login
            // below; the three callbacks undo only the auto-init flag.
            FacebookSdk.fullyInitialize();
        }

        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    if (!mIsPresetAutoInitEnabled) {
                        FacebookSdk.setAutoInitEnabled(false);
                    }

                    AccessToken accessToken = loginResult.getAccessToken();
                    SocialUserAccount account = new SocialUserAccount(SOCIAL_PLATFORM_FACEBOOK,
                                                                      accessToken.getUserId(),
                                                                      accessToken.getToken());
                    if (listener != null) {
                        listener.onSuccess(account);
                    }
                }

                @Override
                public void onCancel() {
                    if (!mIsPresetAutoInitEnabled) {
                        FacebookSdk.setAutoInitEnabled(false);
                    }

                    if (listener != null) {
                        // A cancel uses the same error code as a failure, with the message "Login
                        // Failed: Cancelled".
                        listener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ": Cancelled");
                    }
                }

                @Override
                public void onError(FacebookException exception) {
                    if (!mIsPresetAutoInitEnabled) {
                        FacebookSdk.setAutoInitEnabled(false);
                    }

                    if (listener != null) {
                        // No space follows the colon here, so an exception message "denied"
                        // becomes "Login Failed:denied".
                        listener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ":" + exception.getMessage());
                    }
                }
            }
        );

        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    @Override
    public void logout() {
        // With no current token there is nothing to revoke, so no request is sent.
        if (AccessToken.getCurrentAccessToken() == null) {
            return;
        }

        // Sends a DELETE to the current user's Graph API permissions edge, then clears the local
        // login in the callback whatever the response, so the local logout waits for the request
        // to finish.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null,
                         HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    LoginManager.getInstance().logOut();
                }
            })
            .executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only Facebook request codes go to the CallbackManager, which dispatches them to the
        // callback registered in login; other codes are left for other providers.
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
