package net.talveren.gamelib.socialkit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account a social login signed in: platform key, the platform's user id and its token.
 * toString() gives it as JSON, as it is logged and sent to Unity.
 */
public class SocialUserAccount {
    private final int mPlatform;
    private final String mUserId;
    private final String mToken;

    public SocialUserAccount(int platform, String userId, String token) {
        mPlatform = platform;
        mUserId = userId;
        mToken = token;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("platform", mPlatform).put("user_id", mUserId)
                    .put("token", mToken).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
