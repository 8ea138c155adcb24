package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.http.HttpResponse;
import net.talveren.gamelib.payment.PaymentError;
import net.talveren.gamelib.payment.PaymentListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a server answer into the typed response for the listener, or into the server's error.
 * The answer closes the GLDev transaction of the call.
 */
public abstract class PaymentResponseAdapter<T> {
    public final String name;
    public final PaymentListener<T> listener;

    public PaymentResponseAdapter(String name, PaymentListener<T> listener) {
        this.name = name;
        this.listener = listener;
    }

    public abstract T toPaymentResponse(String response) throws JSONException;

    /**
     * Called on the main thread with the HTTP answer; a null response is a connection failure.
     */
    public void deliver(String api, HttpResponse response, String text) {
        if (response == null) {
            fail(api, PaymentError.NETWORK_ERROR, "Network error: " + text);
            return;
        }
        if (response.statusCode >= 400) {
            try {
                JSONObject error = new JSONObject(text);
                fail(api, error.getInt("code"), error.getString("message"));
            } catch (JSONException e) {
                fail(api, response.statusCode, text);
            }
            return;
        }
        T data;
        try {
            data = toPaymentResponse(text);
        } catch (JSONException e) {
            fail(api, PaymentError.ILLEGAL_RESPONSE, "Failed to parse " + name + ": " + e.getMessage());
            return;
        }
        GLDev.findTransactionLog(api).success();
        if (listener != null) listener.onSuccess(data);
    }

    public void fail(String api, int code, String message) {
        GLDev.findTransactionLog(api).failure(code, message);
        if (listener != null) listener.onError(code, message);
    }
}
