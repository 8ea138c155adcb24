package net.talveren.gamelib.payment;

import org.json.JSONObject;

/**
 * The xuid registered for the user; its string form is its JSON, e.g. {"xuid":"..."}.
 */
public class Xuid {
    private final JSONObject mJson;

    /**
     * @hide
     */
    public Xuid(JSONObject json) {
        mJson = json;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
