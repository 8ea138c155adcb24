/*
 * Holds one page of the balance units that DepositBook.queryBalanceUnitList asks for at
 * deposit/balance_unit/list. The response string goes to PaymentResponse, and ResponseAdapter
 * turns the text it is handed into a BalanceUnitList for the caller's listener.
 */
package net.talveren.gamelib.payment.depositbook;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;

/**
 * Contains one page of the balance units of user
 */
public class BalanceUnitList extends PaymentResponse {
    /**
     * @hide
     */
    public BalanceUnitList(String response) throws JSONException {
        // Any JSONException from the superclass passes straight out of this constructor.
        super(response);
    }

    /**
     * @hide
     */
    public static class ResponseAdapter extends PaymentResponseAdapter<BalanceUnitList> {
        public ResponseAdapter(PaymentListener<BalanceUnitList> listener) {
            super("BalanceUnitList", listener);
        }

        @Override
        public BalanceUnitList toPaymentResponse(String response) throws JSONException {
            // A parse failure throws out of here instead of yielding an object.
            return new BalanceUnitList(response);
        }
    }
}
