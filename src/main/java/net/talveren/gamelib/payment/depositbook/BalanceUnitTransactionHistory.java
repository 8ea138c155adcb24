/*
 * Holds one page of balance unit transactions that DepositBook.queryBalanceUnitHistory asks for at
 * deposit/balance_unit/history, with page, size, order and descending as parameters.
 * ResponseAdapter carries the caller's listener and converts each response string into a
 * BalanceUnitTransactionHistory.
 */
package net.talveren.gamelib.payment.depositbook;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;

/**
 * Contains one page of the transactions of user on the balance units
 */
public class BalanceUnitTransactionHistory extends PaymentResponse {
    /**
     * @hide
     */
    public BalanceUnitTransactionHistory(String response) throws JSONException {
        super(response);
    }

    /**
     * @hide
     */
    public static class ResponseAdapter extends PaymentResponseAdapter<BalanceUnitTransactionHistory> {
        public ResponseAdapter(PaymentListener<BalanceUnitTransactionHistory> listener) {
            // The label goes to PaymentResponseAdapter along with the listener.
            super("BalanceUnitTransactionHistory", listener);
        }

        @Override
        public BalanceUnitTransactionHistory toPaymentResponse(String response) throws JSONException {
            // Each call builds a new object, so no state is shared between responses.
            return new BalanceUnitTransactionHistory(response);
        }
    }
}
