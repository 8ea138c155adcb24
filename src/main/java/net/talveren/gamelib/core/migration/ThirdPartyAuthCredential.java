package net.talveren.gamelib.core.migration;

import org.json.JSONObject;

/**
 * A third-party sign-in made on the web: type, user_id and password, as
 * register3rdPartyUserAccount and verify3rdPartyUserAccount take them. Its string form is its JSON.
 */
public class ThirdPartyAuthCredential {
    private final JSONObject mJson;

    /**
     * @hide
     */
    public ThirdPartyAuthCredential(JSONObject json) {
        mJson = json;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
