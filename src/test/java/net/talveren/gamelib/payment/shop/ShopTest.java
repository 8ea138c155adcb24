/*
 * Robolectric tests of Shop: product lists, orders, purchase submission and recovery, purchase
 * alerts, tickets and subscriptions, against the local server. queryOrder makes an order row in
 * the shop's history database, and submit runs the billing flow whose outcome updates that row;
 * status() reads the row back. Tests that use startShop() alone keep the billing client the
 * library made. store() puts a Store in its place, which answers with purchases the test itself
 * put in. setUp clears the Shop singleton and the static PurchaseSettings flags, so each test
 * starts from defaults.
 */
package net.talveren.gamelib.payment.shop;

import static net.talveren.gamelib.payment.PaymentTestSupport.paid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.GamelibApi;
import net.talveren.gamelib.core.MainThreadInvoker;
import net.talveren.gamelib.payment.Payment;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.PaymentTestSupport;
import net.talveren.gamelib.payment.internal.BillingManager;
import net.talveren.gamelib.payment.internal.BillingService;
import net.talveren.gamelib.payment.internal.PaymentLogEntry;
import net.talveren.gamelib.payment.internal.shop.PurchaseSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unityhost.UnityHost;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"rawtypes", "unchecked"})
public class ShopTest {
    private UnityHost host;
    private Shop shop;
    private BillingService billing;
    private String uuid;

    /** The store of a test: it holds the purchases that test code paid for. */
    private static class Store extends BillingClient {
        /**
         * The billing service, passed in at construction, so purchase updates reach it as they
         * would from the store.
         */
        final PurchasesUpdatedListener listener;
        /**
         * owned is what queryPurchasesAsync reports, consumed gathers consumed tokens, and pay is
         * the purchase the next billing flow returns.
         */
        final List<Purchase> owned = new ArrayList<>();
        final List<String> consumed = new ArrayList<>();
        Purchase pay;

        Store(PurchasesUpdatedListener listener) {
            super(listener);
            this.listener = listener;
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            Purchase paid = pay;
            // The paid purchase also joins owned, so later queries find it.
            owned.add(paid);
            // Posted to the main thread, so the update arrives after launchBillingFlow has
            // returned OK.
            MainThreadInvoker.runAsync(() -> listener.onPurchasesUpdated(ok(), Collections.singletonList(paid)));
            return ok();
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            // -2 is FEATURE_NOT_SUPPORTED in Play Billing, so every feature check says no.
            return BillingResult.newBuilder().setResponseCode(-2).build();
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
            // Answers at once with every owned purchase, whatever the params ask for.
            l.onQueryPurchasesResponse(ok(), owned);
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
            // Records the token and reports the consume as done.
            consumed.add(params.getPurchaseToken());
            l.onConsumeResponse(ok(), params.getPurchaseToken());
        }

        static BillingResult ok() {
            // 0 is the OK response code.
            return BillingResult.newBuilder().setResponseCode(0).build();
        }
    }

    /** Keeps each answer: the data, "ok" for null, "caution" or "code message". */
    private static class Answer implements PaymentListener {
        /**
         * Every answer is kept in order, so a test can see that a listener was answered only once.
         */
        final List<Object> got = new ArrayList<>();

        public void onSuccess(Object data) {
            got.add(data == null ? "ok" : data);
        }

        public void onError(int errorCode, String message) {
            got.add(errorCode + " " + message);
        }
    }

    @Before
    public void setUp() throws Exception {
        // A fresh Shop is built with its own billing service, and the three static flags start
        // false.
        PaymentTestSupport.reset(Shop.class, "sInstance");
        PurchaseSettings.sForceFailPurchaseCommit = PurchaseSettings.sSkipConsumePurchase = PurchaseSettings.sPrioritizeGameLibProductList = false;
        host = new UnityHost().start();
        PaymentTestSupport.restart(host.activity, "game", host.server.url(), Collections.emptyMap());
        Answer authorized = new Answer();
        Payment.getInstance().authorize("key", authorized);
        // The user is authorized before any Shop exists; its uuid owns the test's purchases and
        // keys the history rows.
        await(() -> !authorized.got.isEmpty());
        uuid = Payment.getInstance().getUuid();
    }

    @After
    public void tearDown() {
        GLDev.enableLog(false);
        GLDev.pendingLogs.clear();
        host.stop();
    }

    private void startShop() {
        shop = Shop.getInstance();
        // purchaseHandler is cast to BillingManager to reach the billing service whose client
        // store() replaces.
        billing = ((BillingManager) shop.purchaseHandler).billing;
    }

    private Store store() {
        startShop();
        // The Store reports to the billing service, and it replaces the client only after the Shop
        // has built it.
        Store store = new Store(billing);
        billing.billingClient = store;
        return store;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            // idleFor advances the looper clock by 10 ms, so delayed posts also run. Unlike
            // waitFor this never fails; callers check the answer instead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** The call's first answer. */
    private Object call(Consumer<Answer> call) throws InterruptedException {
        Answer answer = new Answer();
        call.accept(answer);
        await(() -> !answer.got.isEmpty());
        // "none" marks a call that gave no answer within about 1500 rounds.
        return answer.got.isEmpty() ? "none" : answer.got.get(0);
    }

    private Object order(String productId) throws Exception {
        Product product = new Product(new JSONObject().put("product_id", productId));
        return call(a -> shop.queryOrder(product, new OrderListener() {
            public void onNeedCautionBeforePurchase(Order order) {
                // A caution is recorded as the string "caution" and is not forwarded as an order.
                a.got.add("caution");
            }

            public void onSuccess(Order order) {
                a.onSuccess(order);
            }

            public void onError(int errorCode, String message) {
                a.onError(errorCode, message);
            }
        }));
    }

    private Object submit(Object order) throws InterruptedException {
        return call(a -> shop.submit(host.activity, (Order) order, a));
    }

    private int status(Object order) {
        // The row is found by purchase id, product id and uuid together.
        PaymentLogEntry entry = shop.historyDb.findByPurchaseId(((Order) order).getPurchaseId(), ((Order) order).getProductId(), uuid);
        return entry.status;
    }

    private static List<String> ids(ProductList list) {
        List<String> ids = new ArrayList<>();
        for (Product product : list.getProducts()) {
            // "+store" marks products that carry store_product_data.
            ids.add(product.getId() + (product.getJson().has("store_product_data") ? "+store" : ""));
        }
        return ids;
    }

    @Test
    public void productListsWithTheStoreDetails() throws Exception {
        startShop();
        ProductList list = (ProductList) call(a -> shop.queryProductList(a));
        assertEquals("[gem_100+store, gem_500+store, ticket_30days+store]", ids(list).toString());
        // The first product's store price arrives as the string "JPY 120".
        assertEquals("JPY 120", list.getEntry().getJSONArray("products").getJSONObject(0).getJSONObject("store_product_data").get("price"));
        PurchaseSettings.sPrioritizeGameLibProductList = true;
        // With sPrioritizeGameLibProductList on, gem_web_only, which has no store data, is listed
        // too.
        assertEquals("[gem_100+store, gem_500+store, ticket_30days+store, gem_web_only]", ids((ProductList) call(a -> shop.queryProductList(a))).toString());
        assertEquals("[premium_monthly+store]", ids((ProductList) call(a -> shop.querySubscriptionProductList(a))).toString());
    }

    @Test
    public void orderIsLoggedAndCautionedWhenTheAlertApplies() throws Exception {
        startShop();
        Order order = (Order) order("gem_100");
        assertEquals("gem_100", order.getProductId());
        assertEquals(1, status(order));
        // With an alert threshold of 100, gem_100's price of 120 already exceeds it, so the next
        // order is cautioned instead of created.
        assertEquals("ok", call(a -> shop.updatePurchaseAlertSetting(true, 100, a, "UTF-8")));
        assertEquals("caution", order("gem_100"));
        assertEquals("404 Unknown product: nothing", order("nothing"));
    }

    @Test
    public void submitUnderTheStandInIsCancelled() throws Exception {
        startShop();
        Object order = order("gem_100");
        // The library's own billing client in this environment cancels the purchase with 17100 and
        // sets the row status to 10.
        assertEquals("17100 The payment transaction is cancelled", submit(order));
        assertEquals(10, status(order));
        // A product that the store lacks
        assertTrue(submit(order("gem_web_only")).toString().startsWith("17220 PaymentResult{responseCode=6"));
    }

    @Test
    public void tryCancelingSubmitEndsTheRunningPurchase() throws Exception {
        startShop();
        // With no purchase running there is nothing to cancel.
        assertFalse(shop.tryCancelingSubmit(host.activity));
        Answer answer = new Answer();
        shop.submit(host.activity, (Order) order("gem_100"), answer);
        // pendingCallback is set once the first submit has reached the billing service, so the
        // second submit sees it running.
        await(() -> billing.pendingCallback != null);
        assertEquals("17219 The process is already in progress", submit(order("gem_500")));
        assertTrue(shop.tryCancelingSubmit(host.activity));
        await(() -> !answer.got.isEmpty());
        // An extra second of looper time lets any late answer arrive; the list must still hold the
        // single cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[17100 The payment transaction is cancelled]", answer.got.toString());
    }

    @Test
    public void paidPurchaseIsCommittedConsumedAndReported() throws Exception {
        Store store = store();
        Object order = order("gem_100");
        store.pay = paid("gem_100", "t1", 0, uuid);
        // t1 ends with row status 3, is consumed, and is committed on the server with the order's
        // id, price 120 and this uuid.
        assertEquals("ok", submit(order));
        assertEquals(3, status(order));
        assertEquals("[t1]", store.consumed.toString());
        JSONObject committed = host.server.purchases.get(0);
        assertEquals(((Order) order).getPurchaseId() + " gem_100 120 " + uuid, committed.get("purchase_id") + " "
                + committed.get("product_id") + " " + committed.get("price") + " " + committed.get("uuid"));

        order = order("gem_500");
        // Purchase state 4 is pending: the submit answers 17101, the row takes status 4, and
        // nothing is committed.
        store.pay = paid("gem_500", "t2", 4, uuid);
        assertEquals("17101 The payment transaction is pending", submit(order));
        assertEquals(4, status(order));

        // With sSkipConsumePurchase on, t3 still commits but is not consumed, so consumed stays
        // [t1].
        PurchaseSettings.sSkipConsumePurchase = true;
        order = order("gem_100");
        store.pay = paid("gem_100", "t3", 0, uuid);
        assertEquals("ok", submit(order));
        assertEquals(3, status(order));
        assertEquals("[t1]", store.consumed.toString());

        // A forced commit failure answers 17220 and sets status 2; the server holds only t1 and
        // t3.
        PurchaseSettings.sForceFailPurchaseCommit = true;
        order = order("gem_100");
        store.pay = paid("gem_100", "t4", 0, uuid);
        assertEquals("17220 Purchase commit failed (debug)", submit(order));
        assertEquals(2, status(order));
        assertEquals(2, host.server.purchases.size());
    }

    @Test
    public void skuDetailsPurchaseInDevModeWithV4() throws Exception {
        GLDev.enableLog(true);
        // The "v4" extra data is set before store() builds the Shop, and the assertion shows the
        // billing service enables bel from it.
        GamelibApi.setExtraData(host.activity, "v4", "1");
        Store store = store();
        assertTrue(billing.belEnabled);
        Object order = order("gem_500");
        store.pay = paid("gem_500", "t1", 0, uuid);
        assertEquals("ok", submit(order));
        assertEquals(3, status(order));
    }

    @Test
    public void unfinishedOrdersRestoreAndConfirm() throws Exception {
        Store store = store();
        // With no owned purchases and no order rows, all five queries answer 17000.
        for (Consumer<Answer> call : new Consumer[]{a -> shop.queryUnfinishedOrder((Answer) a),
                a -> shop.queryUnfinishedOrders((Answer) a), a -> shop.querySubmittedOrder("[]", (Answer) a),
                a -> shop.restorePurchaseTransaction((Answer) a), a -> shop.confirmPurchaseTransaction((Answer) a)}) {
            assertEquals("17000 There is no remain order", call(call));
        }
        String id = ((Order) order("gem_100")).getPurchaseId();
        // Owned purchases: t1 is this user's and matches the order row, t2 has another owner and
        // is left out, t3 is pending without a row.
        store.owned.add(paid("gem_100", "t1", 0, uuid));
        store.owned.add(paid("gem_500", "t2", 0, "someone else"));
        store.owned.add(paid("gem_500", "t3", 4, uuid));
        List<Order> orders = (List<Order>) call(a -> shop.queryUnfinishedOrders(a));
        // t3 gets an id built as "_UNKNOWN_", the uuid, "_" and its token, since no row names it.
        assertEquals(id + " gem_100, _UNKNOWN_" + uuid + "_t3 gem_500", orders.get(0).getPurchaseId() + " "
                + orders.get(0).getProductId() + ", " + orders.get(1).getPurchaseId() + " " + orders.get(1).getProductId());
        assertTrue(shop.hasPendingOrder);
        // Once a pending purchase is known, ordering answers 16010, even with the alert on and a
        // threshold of 0.
        call(a -> shop.updatePurchaseAlertSetting(true, 0, a, "UTF-8"));
        assertEquals("16010 Exist Unfinished Pending Order", order("gem_100"));
        assertEquals(id, ((Order) call(a -> shop.queryUnfinishedOrder(a))).getPurchaseId());
        // querySubmittedOrder takes a JSON list of purchase ids and answers the matching order.
        assertEquals(id, ((Order) call(a -> shop.querySubmittedOrder("[{\"purchase_id\": \"" + id + "\"}]", a))).getPurchaseId());

        assertEquals(false, call(a -> shop.restorePurchaseTransaction(a)));
        List<RestoreResult> results = (List<RestoreResult>) call(a -> shop.queryRestoreOrderResults(a));
        // Restore answers false as its data; t1 is restored with code 0 while pending t3 gets
        // 17101.
        assertEquals("true 0, false 17101", results.get(0).isSuccess() + " " + results.get(0).getErrorCode() + ", "
                + results.get(1).isSuccess() + " " + results.get(1).getErrorCode());
        assertEquals(id, host.server.purchases.get(0).get("purchase_id"));
        // Only t1 was committed and consumed.
        assertEquals("[t1]", store.consumed.toString());

        // Paid without an order row: committed under a recovered id
        store.owned.add(paid("ticket_30days", "t4", 0, uuid));
        assertEquals(false, call(a -> shop.confirmPurchaseTransaction(a)));
        assertEquals("_UNKNOWN_" + uuid + "_t4 ticket_30days", host.server.purchases.get(1).get("purchase_id") + " "
                + host.server.purchases.get(1).get("product_id"));
    }

    @Test
    public void purchaseAlertSettingAndQuery() throws Exception {
        startShop();
        PurchaseAlertSetting setting = (PurchaseAlertSetting) call(a -> shop.getPurchaseAlertSetting(a));
        // Before any update the alert is off with threshold 0.0.
        assertEquals("false 0.0", setting.isPurchaseAlert() + " " + setting.getThresholdAmount());
        assertEquals("ok", call(a -> shop.updatePurchaseAlertSetting(true, 1000, a, "UTF-8")));
        setting = (PurchaseAlertSetting) call(a -> shop.getPurchaseAlertSetting(a));
        assertEquals("true 1000.0", setting.isPurchaseAlert() + " " + setting.getThresholdAmount());
        Product gems = new Product(new JSONObject().put("product_id", "gem_500"));
        PurchaseAlert alert = (PurchaseAlert) call(a -> shop.queryPurchaseAlert(gems, a, "UTF-8"));
        // With nothing bought yet the total is 0 and 0 + 600 does not pass 1000, so no alert is
        // shown.
        assertEquals("0.0 600.0 false", alert.getTotalAmount() + " " + alert.getPrice() + " " + alert.isDisplayAlert());
        // Timed now so the purchase is counted in the total the next query reports.
        host.server.purchases.add(new JSONObject().put("uuid", uuid).put("purchase_id", "p1").put("product_id", "gem_500")
                .put("price", 600).put("time", Instant.now().getEpochSecond()));
        alert = (PurchaseAlert) call(a -> shop.queryPurchaseAlert(gems, a, "UTF-8"));
        // With 600 already spent, another 600 makes 1200, past the 1000 threshold, so the alert is
        // shown.
        assertEquals("600.0 1000.0 true", alert.getTotalAmount() + " " + alert.getThresholdAmount() + " " + alert.isDisplayAlert());
    }

    @Test
    public void ticketsAndSubscriptionsFromCommittedPurchases() throws Exception {
        startShop();
        long now = Instant.now().getEpochSecond();
        // Three purchases bought now: one 30-day ticket with unit 2 and two premium_monthly
        // subscriptions with ids p1 and p2.
        String[][] bought = {{"ticket_30days", "2", "30"}, {"premium_monthly", "", "0"}, {"premium_monthly", "", "0"}};
        for (int i = 0; i < bought.length; i++) {
            host.server.purchases.add(new JSONObject().put("uuid", uuid).put("purchase_id", "p" + i).put("product_id", bought[i][0])
                    .put("unit_id", bought[i][1]).put("amount", Integer.parseInt(bought[i][2])).put("price", 1).put("time", now));
        }
        Ticket[] tickets = ((TicketList) call(a -> shop.queryTicketStatus(a))).getTickets();
        // The one ticket has a 30-day label, 30 valid days, and does not allow another purchase.
        assertEquals("1 30-day Ticket 30 false", tickets.length + " " + tickets[0].getAmenityLabel() + " "
                + tickets[0].getValidDays() + " " + tickets[0].getAllowNextPurchase());
        assertEquals(2, ((SubscriptionList) call(a -> shop.querySubscriptionStatus(a))).getSubscriptions().length);
        // History with arguments 1, 5 skips the first of the two subscriptions, leaving only p2
        // and no next page.
        SubscriptionHistory history = (SubscriptionHistory) call(a -> shop.querySubscriptionHistory(1, 5, a));
        assertEquals("1 false p2", history.getSubscriptions().length + " " + history.hasNext() + " "
                + history.getEntry().getJSONArray("subscriptions").getJSONObject(0).get("purchase_id"));
    }
}
