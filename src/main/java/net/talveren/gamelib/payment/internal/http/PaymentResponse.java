package net.talveren.gamelib.payment.internal.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer as JSON. A success carries "entry", an object or an array.
 */
public class PaymentResponse {
    public JSONObject mJson;

    /**
     * @hide
     */
    public PaymentResponse(String response) throws JSONException {
        mJson = new JSONObject(response);
    }

    /**
     * Builds the JSON from initJSONObject(), for responses made on the client.
     */
    public PaymentResponse() throws JSONException {
        mJson = initJSONObject();
    }

    protected JSONObject initJSONObject() throws JSONException {
        return new JSONObject();
    }

    public JSONObject getJson() {
        return mJson;
    }

    public JSONObject getEntry() throws JSONException {
        return mJson.getJSONObject("entry");
    }

    public JSONArray getArrayEntry() throws JSONException {
        return mJson.getJSONArray("entry");
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
