package net.talveren.gamelib.payment.depositbook;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.payment.Payment;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;

import org.json.JSONObject;

import static net.talveren.gamelib.payment.internal.PaymentCore.makeParams;

/**
 * The deposit book of the authorized user: balances, their history and the refund balance, kept
 * by the API server. Every call answers through its listener on the main thread.
 */
public class DepositBook {
    private static DepositBook sInstance = null;

    public static DepositBook getInstance() {
        if (sInstance == null) {
            sInstance = new DepositBook();
        }
        return sInstance;
    }

    /**
     * Queries the balance of every balance unit of user
     */
    public void queryBalance(PaymentListener<Balance> listener) {
        request(GLDev.API_DEPOSIT_QUERY_BALANCE, "deposit/balance", new JSONObject(),
                new Balance.ResponseAdapter(listener));
    }

    /**
     * Queries the balance of one balance unit; an unknown unit answers the server's error
     */
    public void queryBalance(int unitId, PaymentListener<Balance> listener) {
        request(GLDev.API_DEPOSIT_QUERY_BALANCE, "deposit/balance", makeParams("unit_id", unitId),
                new Balance.ResponseAdapter(listener));
    }

    /**
     * Queries at most limit transactions of user, from offset on
     */
    public void queryHistory(int offset, int limit, PaymentListener<TransactionHistory> listener) {
        request(GLDev.API_DEPOSIT_QUERY_HISTORY, "deposit/history", makeParams("offset", offset, "limit", limit),
                new TransactionHistory.ResponseAdapter(listener));
    }

    public void queryRefundBalance(PaymentListener<RefundBalance> listener) {
        request(GLDev.API_DEPOSIT_QUERY_REFUND_BALANCE, "deposit/refund_balance", new JSONObject(),
                new RefundBalance.ResponseAdapter(listener));
    }

    /**
     * Queries one page (size units each) of the balance units of user, sorted by the server's key
     * number order, in descending order when descending is true
     */
    public void queryBalanceUnitList(int page, int size, int order, boolean descending,
                                     PaymentListener<BalanceUnitList> listener) {
        request(GLDev.API_DEPOSIT_QUERY_BALANCE_UNIT_LIST, "deposit/balance_unit/list",
                makeParams("page", page, "size", size, "order", order, "descending", descending),
                new BalanceUnitList.ResponseAdapter(listener));
    }

    /**
     * Queries one page of the transactions on the balance units, paged and sorted as
     * queryBalanceUnitList is
     */
    public void queryBalanceUnitHistory(int page, int size, int order, boolean descending,
                                        PaymentListener<BalanceUnitTransactionHistory> listener) {
        request(GLDev.API_DEPOSIT_QUERY_BALANCE_UNIT_HISTORY, "deposit/balance_unit/history",
                makeParams("page", page, "size", size, "order", order, "descending", descending),
                new BalanceUnitTransactionHistory.ResponseAdapter(listener));
    }

    private static void request(String api, String path, JSONObject params, PaymentResponseAdapter<?> adapter) {
        GLDev.startTransaction(api);
        Payment.getInstance().getCore().request(api, path, params, adapter);
    }
}
