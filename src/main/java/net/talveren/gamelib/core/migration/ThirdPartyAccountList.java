package net.talveren.gamelib.core.migration;

import org.json.JSONObject;

/**
 * The third-party accounts linked to the user; its string form is its JSON, e.g.
 * {"accounts":[{"type":1,"user_id":"..."}]}.
 */
public class ThirdPartyAccountList {
    private final JSONObject mJson;

    /**
     * @hide
     */
    public ThirdPartyAccountList(JSONObject json) {
        mJson = json;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
