/*
 * Signs a user in with Google Sign-In and reports the account id and ID token, or a failure, to
 * the listener from the latest login call. The constructor reads the client id, an IAP flag and an
 * optional request code through getConfig, and builds the sign-in client once. login stores the
 * listener, then starts the interactive sign-in activity or, in IAP mode, first tries a silent
 * sign-in. The interactive result arrives only if the host passes it to onActivityResult with the
 * same request code.
 */
package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

public class GoogleProvider extends SocialProvider {
    private static final String TAG = "GoogleProvider";

    // Google definition
    private static final String CLIENT_ID_KEY = "google_client_id";
    private static final String USE_FOR_IAP = "google_use_for_iap";
    private static final String REQUEST_CODE_KEY = "google_request_code";
    private static final int DEFAULT_REQUEST_CODE = 9001;

    private int mRequestCode = DEFAULT_REQUEST_CODE;
    private boolean mUseForIAP;
    private SocialListener<SocialUserAccount> mLoginListener = null;
    private GoogleSignInClient mGoogleSignInClient;

    public GoogleProvider(Context context) {
        super("google");
        String clientId = getConfig(context, CLIENT_ID_KEY);
        // Only the exact string "true" turns on IAP mode; a missing value, an empty string or
        // "TRUE" leaves it off.
        mUseForIAP = "true".equals(getConfig(context, USE_FOR_IAP));
        GoogleSignInOptions options;
        if (!mUseForIAP) {
            // ID and basic profile are included in DEFAULT_SIGN_IN.
            options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .build();
        }
        else {
            // IAP mode asks for the email address as well as the ID token and basic profile.
            options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build();
        }

        mGoogleSignInClient = GoogleSignIn.getClient(context, options);
        String configRequestCode = getConfig(context, REQUEST_CODE_KEY);
        // A blank or missing setting keeps 9001; "9100" gives 9100, while "abc" throws
        // NumberFormatException, which is printed and also leaves 9001.
        if (!TextUtils.isEmpty(configRequestCode)) {
            try {
                mRequestCode = Integer.parseInt(configRequestCode);
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void login(final Activity activity, SocialListener<SocialUserAccount> listener) {
        // Kept in a field because the result arrives later in onActivityResult; each login
        // replaces the listener of the previous one.
        mLoginListener = listener;
        if (mUseForIAP) {
            mGoogleSignInClient.silentSignIn()
                .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        // A successful silent sign-in reports at once without showing any UI; any
                        // failure falls through to the interactive sign-in intent, whose result
                        // comes back through onActivityResult.
                        if (task.isSuccessful()) {
                            GoogleSignInAccount signedInAccount = task.getResult();
                            SocialUserAccount account = new SocialUserAccount(SOCIAL_PLATFORM_GOOGLE,
                                                                              signedInAccount.getId(),
                                                                              signedInAccount.getIdToken());
                            if (mLoginListener != null) {
                                mLoginListener.onSuccess(account);
                            }
                            return;
                        }
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        activity.startActivityForResult(signInIntent, mRequestCode);
                    }
                });
            return;
        }

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, mRequestCode);
    }

    @Override
    public void logout() {
        mGoogleSignInClient.signOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes belong to other flows and are ignored.
        if (requestCode != mRequestCode) {
            return;
        }
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

        // A null result is dropped without telling the listener.
        if (result == null) {
            return;
        }

        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            SocialUserAccount account = new SocialUserAccount(SOCIAL_PLATFORM_GOOGLE,
                                                              acct.getId(),
                                                              acct.getIdToken());
            if (mLoginListener != null) {
                mLoginListener.onSuccess(account);
            }
        } else {
            if (mLoginListener != null) {
                // The failure message puts the status text after "Login Failed:" with no space.
                mLoginListener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ":" + result.getStatus().toString());
            }
        }
    }
}
