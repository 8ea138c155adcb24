package net.talveren.gamelib.payment.shop;

import org.json.JSONObject;

/**
 * A subscription of the user.
 */
public class Subscription {
    public final JSONObject mJson;

    /**
     * @hide
     */
    public Subscription(JSONObject json) {
        mJson = json;
    }
}
