/*
 * Robolectric tests of DepositBook queries against the local server, seeded in setUp with
 * purchases for the current user and one for another user. Each query goes through call(), which
 * turns the listener's answer into the response entry or {"error": "code message"}, so assertions
 * compare plain JSON. The expected totals, counts and order follow from the five seeded purchases.
 */
package net.talveren.gamelib.payment.depositbook;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.talveren.gamelib.payment.Payment;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.PaymentTestSupport;
import net.talveren.gamelib.payment.PaymentTestSupport.Answer;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unityhost.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class DepositBookTest {
    /**
     * Got once per test instance; the queries it makes are answered for whichever Payment is
     * current.
     */
    private final DepositBook book = DepositBook.getInstance();
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost().start();
        PaymentTestSupport.restart(host.activity, "game", host.server.url(), new HashMap<>());
        // Authorizes so the seeded purchases can be tied to this run's uuid.
        call(l -> Payment.getInstance().authorize("key", l));
        String uuid = Payment.getInstance().getUuid();
        // Four purchases for this user at times 1 to 4; premium_monthly has unit "" and amount 0,
        // and the gem_500 at time 5 belongs to "other".
        buy(uuid, "gem_100", 1, 100, 120, 1);
        buy(uuid, "ticket_30days", 2, 30, 980, 2);
        buy(uuid, "premium_monthly", "", 0, 480, 3);
        buy(uuid, "gem_500", 1, 500, 600, 4);
        buy("other", "gem_500", 1, 500, 600, 5);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void balanceOfEveryUnitAndOfOne() throws Exception {
        // Unit 1 sums gem_100 and this user's gem_500, 100 + 500 = 600, with time 4 from the later
        // one; unit 2 is the ticket's 30. The other user's gem_500 is not counted.
        assertEquals("[{\"unit_id\":1,\"amount\":600,\"time\":4},{\"unit_id\":2,\"amount\":30,\"time\":2}]",
                call(l -> book.queryBalance(l)).getJSONArray("balances").toString());
        assertEquals(30, call(l -> book.queryBalance(2, l)).getJSONArray("balances").getJSONObject(0).getInt("amount"));
        // An unknown unit answers 404 with the unit in the message.
        assertEquals("404 Unknown balance unit: 9", call(l -> book.queryBalance(9, l)).getString("error"));
    }

    @Test
    public void historyFromOffsetWithinLimit() throws Exception {
        // The unit-less premium_monthly is left out of history, leaving gem_100, ticket_30days and
        // gem_500. Arguments 1, 1 give only ticket_30days with more to come; 1, 5 give the last
        // two and has_next false.
        JSONObject entry = call(l -> book.queryHistory(1, 1, l));
        assertEquals("[ticket_30days] true", ids(entry, "transactions", "product_id") + " " + entry.get("has_next"));
        entry = call(l -> book.queryHistory(1, 5, l));
        assertEquals("[ticket_30days, gem_500] false", ids(entry, "transactions", "product_id") + " " + entry.get("has_next"));
    }

    @Test
    public void refundBalanceIsWhatTheUserPaidForUnits() throws Exception {
        // 120 + 980 + 600 = 1700: the prices of this user's purchases that carry a unit, without
        // premium_monthly's 480.
        assertEquals(1700, call(l -> book.queryRefundBalance(l)).getInt("price"));
    }

    @Test
    public void unitListAndHistoryArePagedAndOrderedEitherWay() throws Exception {
        // Flipping only the boolean changes the single unit returned from 1 to 2, so it reverses
        // the order; the third call, starting one further in with 0 as third argument, reaches
        // unit 1.
        assertEquals("[1]", ids(call(l -> book.queryBalanceUnitList(0, 1, 2, true, l)), "units", "unit_id"));
        assertEquals("[2]", ids(call(l -> book.queryBalanceUnitList(0, 1, 2, false, l)), "units", "unit_id"));
        assertEquals("[1]", ids(call(l -> book.queryBalanceUnitList(1, 1, 0, false, l)), "units", "unit_id"));
        JSONObject entry = call(l -> book.queryBalanceUnitHistory(1, 2, 0, true, l));
        assertEquals("[1] false", ids(entry, "transactions", "time") + " " + entry.get("has_next"));
        entry = call(l -> book.queryBalanceUnitHistory(0, 2, 1, false, l));
        assertEquals("[gem_100, gem_500] true", ids(entry, "transactions", "product_id") + " " + entry.get("has_next"));
        // A third argument of 3 is refused as an unknown order, while 0 and 1 both answer.
        assertEquals("400 Unknown order: 3", call(l -> book.queryBalanceUnitHistory(0, 2, 3, false, l)).getString("error"));
    }

    private void buy(String uuid, String product, Object unit, int amount, int price, long time) throws Exception {
        // Purchase ids are "p" plus the time, so each seeded row has a distinct id.
        host.server.purchases.add(new JSONObject().put("uuid", uuid).put("purchase_id", "p" + time)
                .put("product_id", product).put("price", price).put("unit_id", unit).put("amount", amount).put("time", time));
    }

    /** The entry the call answers, or {"error": "code message"}. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private JSONObject call(Consumer<PaymentListener> query) throws Exception {
        // The raw cast lets a listener of any answer type pass where PaymentTestSupport.call
        // expects a typed one.
        Answer<PaymentResponse> answer = PaymentTestSupport.call((Consumer) query);
        if (answer.error != null) {
            return new JSONObject(Map.of("error", answer.error));
        }
        // A success without data becomes an empty object, so callers can read it without a null
        // check.
        return answer.data == null ? new JSONObject() : answer.data.getEntry();
    }

    private static String ids(JSONObject entry, String list, String key) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < entry.getJSONArray(list).length(); i++) {
            // Joins each element's value for the key with ", ", so two transactions give "[a, b]".
            ids.append(i == 0 ? "" : ", ").append(entry.getJSONArray(list).getJSONObject(i).get(key));
        }
        return "[" + ids + "]";
    }
}
