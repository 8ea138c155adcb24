/*
 * Signs a user in through LINE Login with only the PROFILE scope and reports the LINE user id and
 * access token, or a failure, to the listener from the latest login call. login starts the LINE
 * login activity with the fixed request code 8001, and onActivityResult reads the returned intent
 * once the host passes it on. logout goes through the API client built in the constructor from the
 * configured channel id.
 */
package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.Arrays;

import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

public class LINEProvider extends SocialProvider {
    private static final String TAG = "LINEProvider";

    // LINE definition
    private static final String LINE_CHANNEL_ID_KEY = "line_channel_id";
    /**
     * onActivityResult uses this fixed code to tell LINE results from others, so it must not clash
     * with codes other providers use, such as Google's default 9001.
     */
    private static final int REQUEST_CODE = 8001;
    private SocialListener<SocialUserAccount> mLoginListener = null;
    private LineApiClient mLineApiClient;
    private String mChannelId;

    public LINEProvider(Context context) {
        super("line");
        mChannelId = getConfig(context, LINE_CHANNEL_ID_KEY);
        LineApiClientBuilder apiClientBuilder = new LineApiClientBuilder(context, mChannelId);
        mLineApiClient = apiClientBuilder.build();
    }

    @Override
    public void login(Activity activity,SocialListener<SocialUserAccount> listener) {
        // Stored because the outcome is delivered later to onActivityResult; a second login
        // replaces it.
        mLoginListener = listener;
        Intent loginIntent = LineLoginApi.getLoginIntent(activity.getApplicationContext(),
                                                         mChannelId,
                                                         new LineAuthenticationParams.Builder()
                                                         .scopes(Arrays.asList(Scope.PROFILE))
                                                         .build()
        );

        activity.startActivityForResult(loginIntent, REQUEST_CODE);
    }

    @Override
    public void logout() {
        // The client's logout call runs on a background thread through AsyncTask, off the main
        // thread, and its response is not checked.
        new AsyncTask<Void, Void, LineApiResponse<?>>() {
            @Override
            protected LineApiResponse<?> doInBackground(Void... params) {
                return mLineApiClient.logout();
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }

        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        // SUCCESS reads the user id from the profile and the token string from the credential;
        // CANCEL and every other code become errors with code 1100.
        switch (result.getResponseCode()) {
        case SUCCESS:
            String userId = result.getLineProfile().getUserId();
            String accessToken = result.getLineCredential().getAccessToken().getTokenString();
            SocialUserAccount account = new SocialUserAccount(SOCIAL_PLATFORM_LINE, userId, accessToken);
            if (mLoginListener != null) {
                mLoginListener.onSuccess(account);
            }
            break;

        case CANCEL:
            if (mLoginListener != null) {
                mLoginListener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ": Cancelled");
            }
            break;

        default:
            // Login failed
            if (mLoginListener != null) {
                mLoginListener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ":" + result.getErrorData().toString());
            }
            break;
        }
    }
}
