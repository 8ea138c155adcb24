package net.talveren.gamelib.payment;

import org.json.JSONObject;

/**
 * The device the user's account is active on: device_id, device_model and os_version.
 */
public class LinkedDeviceInfo {
    private final JSONObject mJson;

    /**
     * @hide
     */
    public LinkedDeviceInfo(JSONObject json) {
        mJson = json;
    }

    public JSONObject getJson() {
        return mJson;
    }
}
