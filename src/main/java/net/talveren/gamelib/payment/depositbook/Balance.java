package net.talveren.gamelib.payment.depositbook;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;

/**
 * Contains the balances of user, one for each balance unit, or the one asked for
 */
public class Balance extends PaymentResponse {
    /**
     * @hide
     */
    public Balance(String response) throws JSONException {
        super(response);
    }

    /**
     * @hide
     */
    public static class ResponseAdapter extends PaymentResponseAdapter<Balance> {
        public ResponseAdapter(PaymentListener<Balance> listener) {
            super("Balance", listener);
        }

        @Override
        public Balance toPaymentResponse(String response) throws JSONException {
            return new Balance(response);
        }
    }
}
