package net.talveren.gamelib.payment.shop;

import org.json.JSONObject;

/**
 * One event in the user's subscription history.
 */
public class SubscriptionNotification {
    public final JSONObject mJson;

    /**
     * @hide
     */
    public SubscriptionNotification(JSONObject json) {
        mJson = json;
    }
}
