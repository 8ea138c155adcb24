/*
 * Holds the transactions that DepositBook.queryHistory asks for at deposit/history, where offset
 * and limit bound the page. ResponseAdapter keeps the caller's listener and converts each response
 * string into a TransactionHistory through the PaymentResponse constructor.
 */
package net.talveren.gamelib.payment.depositbook;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;

/**
 * Contains the transaction history of user, from the offset asked for
 */
public class TransactionHistory extends PaymentResponse {
    /**
     * @hide
     */
    public TransactionHistory(String response) throws JSONException {
        super(response);
    }

    /**
     * @hide
     */
    public static class ResponseAdapter extends PaymentResponseAdapter<TransactionHistory> {
        public ResponseAdapter(PaymentListener<TransactionHistory> listener) {
            // The label and listener go to PaymentResponseAdapter.
            super("TransactionHistory", listener);
        }

        @Override
        public TransactionHistory toPaymentResponse(String response) throws JSONException {
            // Malformed text throws JSONException instead of returning.
            return new TransactionHistory(response);
        }
    }
}
