package net.talveren.gamelib.core.migration;

import org.json.JSONObject;

/**
 * What the user did on the third-party account links page, as the page reported it; empty when
 * the page was left without an answer.
 */
public class ThirdPartyLinkResult {
    private final JSONObject mJson;

    /**
     * @hide
     */
    public ThirdPartyLinkResult(JSONObject json) {
        mJson = json;
    }

    public JSONObject toJSONObject() {
        return mJson;
    }
}
