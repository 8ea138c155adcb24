package net.talveren.gamelib.payment;

import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;

/**
 * The user's age as the API server keeps it: whether it is to be verified and whether it is.
 */
public class AgeVerification extends PaymentResponse {
    /**
     * @hide
     */
    public AgeVerification(String response) throws JSONException {
        super(response);
        getEntry();
    }
}
