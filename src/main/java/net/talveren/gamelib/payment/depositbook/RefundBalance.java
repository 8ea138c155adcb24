/*
 * Holds the refundable balance that DepositBook.queryRefundBalance asks for at
 * deposit/refund_balance, sending an empty parameter object. The response string goes to
 * PaymentResponse, and ResponseAdapter hands the built RefundBalance on through the caller's
 * listener.
 */
package net.talveren.gamelib.payment.depositbook;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;

/**
 * Contains the balance that can be refunded to user
 */
public class RefundBalance extends PaymentResponse {
    /**
     * @hide
     */
    public RefundBalance(String response) throws JSONException {
        // A JSONException from the superclass is not caught here.
        super(response);
    }

    /**
     * @hide
     */
    public static class ResponseAdapter extends PaymentResponseAdapter<RefundBalance> {
        public ResponseAdapter(PaymentListener<RefundBalance> listener) {
            super("RefundBalance", listener);
        }

        @Override
        public RefundBalance toPaymentResponse(String response) throws JSONException {
            // Parse errors propagate to whoever calls this adapter.
            return new RefundBalance(response);
        }
    }
}
