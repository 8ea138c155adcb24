package net.talveren.gamelib.socialkit.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import net.talveren.gamelib.socialkit.SocialKit;
import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;
import net.talveren.gamelib.socialkit.provider.SocialProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one login for Unity: SocialKitWrapper.login starts it with the "platform" extra. It signs
 * in with itself as the activity, hands its activity results to SocialKit, sends the outcome to
 * the "SocialKit" game object (OnLoginSuccess with the account's JSON, OnLoginFailure with code
 * and message) and finishes.
 */
public class LoginActivity extends Activity {
    private static final String UNITY_OBJECT = "SocialKit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int platform = getIntent().getIntExtra("platform", 0);
        SocialListener<SocialUserAccount> listener = new SocialListener<SocialUserAccount>() {
            @Override
            public void onSuccess(SocialUserAccount data) {
                UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnLoginSuccess", data.toString());
                finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                JSONObject error = new JSONObject();
                try {
                    error.put("code", errorCode).put("message", message);
                } catch (JSONException ignore) {
                }
                UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnLoginFailure", error.toString());
                finish();
            }
        };
        // SocialKit never answers for a platform it doesn't have, so this screen would stay.
        if (!SocialKit.isSupported(platform)) {
            listener.onError(SocialProvider.ERROR_CODE_LOGIN_FAILED, SocialProvider.ERROR_MESSAGE_LOGIN_FAILED);
            return;
        }
        SocialKit.login(this, platform, listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialKit.onActivityResult(requestCode, resultCode, data);
    }
}
