/*
 * A process-wide singleton, built lazily from Payment.getInstance, holding the payment_log
 * database and a BillingManager kept as purchaseHandler. Server calls go through call, which opens
 * a GLDev transaction and posts through PaymentCore.request with an adapter that parses the
 * answer. A purchase runs in two stages: the store flow started by submit(activity, ...), then the
 * server commit, the store consume and the payment_log update in submit(purchase, ...).
 * Unfinished-order calls share queryUnfinished, which lists store purchases, joins them to logged
 * orders and hands the uncommitted ones to a job.
 */
package net.talveren.gamelib.payment.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.MainThreadInvoker;
import net.talveren.gamelib.payment.Payment;
import net.talveren.gamelib.payment.PaymentError;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.BillingManager;
import net.talveren.gamelib.payment.internal.BillingService;
import net.talveren.gamelib.payment.internal.ConsumePurchaseCallback;
import net.talveren.gamelib.payment.internal.OrderValidationListener;
import net.talveren.gamelib.payment.internal.PaymentLogDatabase;
import net.talveren.gamelib.payment.internal.PaymentLogEntry;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;
import net.talveren.gamelib.payment.internal.PaymentResult;
import net.talveren.gamelib.payment.internal.ProductListCallback;
import net.talveren.gamelib.payment.internal.PurchaseAlertListener;
import net.talveren.gamelib.payment.internal.PurchaseCallback;
import net.talveren.gamelib.payment.internal.PurchaseCancelTask;
import net.talveren.gamelib.payment.internal.PurchaseData;
import net.talveren.gamelib.payment.internal.PurchaseHandler;
import net.talveren.gamelib.payment.internal.ShopOrderListener;
import net.talveren.gamelib.payment.internal.ShopSubmitListener;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;
import net.talveren.gamelib.payment.internal.shop.PurchaseSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static net.talveren.gamelib.payment.internal.PaymentCore.makeParams;

/**
 * The game's shop: products, orders, purchases through Play Billing committed on the API server,
 * unfinished orders, purchase alerts, tickets and subscriptions. Payment must be initialized
 * first.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Shop {
    // Guarded by the synchronized getInstance.
    private static Shop sInstance = null;

    public final Payment account;
    /**
     * The payment_log table.
     */
    public final PaymentLogDatabase historyDb;
    public final PurchaseHandler purchaseHandler;
    /**
     * The store's JSON of each product it knows, by product id.
     */
    public final HashMap<String, JSONObject> storeProductData = new HashMap<String, JSONObject>();
    /**
     * An unfinished order waits for a pending purchase.
     */
    public boolean hasPendingOrder = false;
    /**
     * The outcome of each order of the last restore or confirm.
     */
    public List<RestoreResult> mRestoreResults = new ArrayList<RestoreResult>();

    // getCore().context is read here, so Payment must already hold its core; init runs before the
    // manager is stored, and every later cast of purchaseHandler to BillingManager relies on this
    // being that object.
    private Shop(Payment payment) {
        account = payment;
        Context context = payment.getCore().context;
        historyDb = new PaymentLogDatabase(context);
        BillingManager manager = new BillingManager();
        manager.init(context, payment, historyDb);
        purchaseHandler = manager;
    }

    // synchronized so two threads cannot build two Shops, each with its own database helper and
    // billing manager.
    public static synchronized Shop getInstance() {
        if (sInstance == null) {
            sInstance = new Shop(Payment.getInstance());
        }
        return sInstance;
    }

    /**
     * A running submit: the shop and the caller's listener.
     */
    public class SubmitContext {
        public final Shop outer = Shop.this;
        public final PaymentListener listener;

        SubmitContext(PaymentListener listener) {
            this.listener = listener;
        }
    }

    /**
     * A running queryPurchaseAlert and its caller's listener.
     */
    public static class PurchaseAlertQuery {
        public final PaymentListener<PurchaseAlert> callback;

        PurchaseAlertQuery(PaymentListener<PurchaseAlert> callback) {
            this.callback = callback;
        }
    }

    private interface Parser {
        Object parse(String response) throws JSONException;
    }

    /**
     * What a call does with the unfinished orders; it answers the listener.
     */
    private interface OrdersJob {
        /**
         * A JSONException thrown from run is answered by queryUnfinished as ILLEGAL_DATA.
         */
        void run(List<Order> orders, PaymentListener listener) throws JSONException;
    }

    /**
     * The server's list of products, each with the store's data; a product the store lacks is
     * dropped unless PurchaseSettings.sPrioritizeGameLibProductList.
     */
    public void queryProductList(PaymentListener<ProductList> listener) {
        // ProductListCallback receives the parsed ProductList before the caller's listener does.
        call(GLDev.API_SHOP_QUERY_PRODUCT_LIST, "shop/products", null, new ProductListCallback(this, listener), ProductList::new);
    }

    public void querySubscriptionProductList(PaymentListener<ProductList> listener) {
        call(GLDev.API_SHOP_QUERY_SUB_PRODUCT_LIST, "shop/subscription_products", null, new ProductListCallback(this, listener), ProductList::new);
    }

    /**
     * A new order for the product, logged as requested in payment_log; the listener's
     * onNeedCautionBeforePurchase gets it when the purchase alert applies.
     */
    public void queryOrder(Product product, OrderListener listener) {
        // Every answer of this call goes through OrderValidationListener rather than straight to
        // the caller's listener.
        final OrderListener validation = new OrderValidationListener(this, product, listener);
        call(GLDev.API_SHOP_QUERY_ORDER, "shop/order", makeParams("product_id", product.getId()), new PaymentListener<Order>() {
            @Override
            public void onSuccess(Order order) {
                // The status 1 row is written before the listener hears of the order, keyed by the
                // current uuid.
                historyDb.createEntry(order.getPurchaseId(), order.getProductId(), account.getUuid());
                // optBoolean reads a missing need_caution as false, so such an order takes the
                // plain onSuccess path.
                if (order.mJson.optBoolean("need_caution")) {
                    validation.onNeedCautionBeforePurchase(order);
                } else {
                    validation.onSuccess(order);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                validation.onError(errorCode, message);
            }
        }, response -> new Order(new PaymentResponse(response).getEntry().toString()));
    }

    /**
     * Buys the order's product in the store, then commits the purchase (the second stage).
     */
    public void submit(Activity activity, Order order, PaymentListener<Void> listener) {
        // The transaction opens before the billing connection starts, so a failed connection also
        // falls within it.
        GLDev.startTransaction(GLDev.API_SHOP_SUBMIT);
        BillingManager manager = (BillingManager) purchaseHandler;
        manager.billing.startConnection(new PurchaseCallback(manager, new ShopSubmitListener(new SubmitContext(listener)), order, activity));
    }

    /**
     * The second stage of a submit: the server commits the paid purchase, then it is consumed
     * (unless a subscription or PurchaseSettings.sSkipConsumePurchase) and payment_log says
     * committed.
     */
    public void submit(final PurchaseData purchase, final PaymentListener listener) {
        // Answers 17220 with no server call, no consume and no payment_log change, so the row
        // keeps its earlier status.
        if (PurchaseSettings.sForceFailPurchaseCommit) {
            listener.onError(17220, "Purchase commit failed (debug)");
            return;
        }
        final BillingManager manager = (BillingManager) purchaseHandler;
        final PaymentListener committed = new PaymentListener() {
            @Override
            public void onSuccess(Object data) {
                // Runs only after the consume succeeded or was skipped, so a failed consume leaves
                // the row uncommitted although the server has committed.
                historyDb.markCommitted(purchase.purchaseId);
                listener.onSuccess(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                listener.onError(errorCode, message);
            }
        };
        // The answer leaves "Shop.submit" open: PaymentCallbackAdapter closes it after the consume.
        account.getCore().request(null, "shop/purchase/commit", makeParams("purchase_id", purchase.purchaseId,
                "product_id", purchase.productId, "purchase_token", purchase.purchaseToken, "receipt", purchase.json),
                adapter(new PaymentListener() {
                    @Override
                    public void onSuccess(Object data) {
                        // The subscription test uses the ids Product recorded in this process, so
                        // it depends on a list naming this product as "subs" having been parsed
                        // first.
                        if (PurchaseSettings.sSkipConsumePurchase || Product.isSubscriptionProductId(purchase.productId)) {
                            committed.onSuccess(null);
                        } else {
                            // The consume runs on a fresh billing connection;
                            // ConsumePurchaseCallback answers through committed.
                            manager.billing.startConnection(new ConsumePurchaseCallback(manager, committed, purchase));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // A failed commit skips the consume and markCommitted, leaving the row at
                        // its earlier status.
                        listener.onError(errorCode, message);
                    }
                }, PaymentResponse::new));
    }

    /**
     * The billing client takes its own activity results; none is Shop's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, so callers pass every activity result on.
        return false;
    }

    /**
     * Cancels the running purchase flow, if any; true when one was running.
     */
    public boolean tryCancelingSubmit(Activity activity) {
        BillingService billing = ((BillingManager) purchaseHandler).billing;
        // Read before the cancel task is posted, so the return value reflects the flow at call
        // time; the task is posted whether or not a flow was running.
        boolean running = "launchPurchaseFlow".equals(billing.currentAction);
        MainThreadInvoker.runAsync(new PurchaseCancelTask(billing));
        return running;
    }

    public void queryUnfinishedOrder(PaymentListener<Order> listener) {
        // Hands on only the first order of the list queryUnfinished produced.
        queryUnfinished(GLDev.API_SHOP_QUERY_UNFINISH_ORDER, listener, (orders, l) -> l.onSuccess(orders.get(0)));
    }

    public void queryUnfinishedOrders(PaymentListener<List<Order>> listener) {
        queryUnfinished(GLDev.API_SHOP_QUERY_UNFINISH_ORDERS, listener, (orders, l) -> l.onSuccess(orders));
    }

    /**
     * The unfinished order among the submitted orders, a JSON array of orders (purchase_id).
     */
    public void querySubmittedOrder(final String submittedListJsonArrayString, PaymentListener<Order> listener) {
        // The first unfinished order, in list order, whose purchase_id appears anywhere in the
        // submitted array wins; e.g. unfinished [A, B] and submitted [B, A] give A.
        queryUnfinished(GLDev.API_SHOP_QUERY_SUBMIT_ORDER, listener, (orders, l) -> {
            // A malformed array throws JSONException, which queryUnfinished answers as
            // ILLEGAL_DATA.
            JSONArray submitted = new JSONArray(submittedListJsonArrayString);
            for (Order order : orders) {
                for (int i = 0; i < submitted.length(); i++) {
                    if (order.getPurchaseId().equals(submitted.getJSONObject(i).optString("purchase_id"))) {
                        l.onSuccess(order);
                        return;
                    }
                }
            }
            // Also reached when the submitted array is empty.
            l.onError(17000, "There is no remain order");
        });
    }

    /**
     * Commits each unfinished order; queryRestoreOrderResults tells how each ended.
     */
    public void restorePurchaseTransaction(PaymentListener<Boolean> listener) {
        // Same job as confirmPurchaseTransaction; only the transaction name differs.
        queryUnfinished(GLDev.API_SHOP_RESTORE_PURCHASE_TRAN, listener, this::commitAll);
    }

    /**
     * Commits each unfinished order; true when all are committed.
     */
    public void confirmPurchaseTransaction(PaymentListener<Boolean> listener) {
        queryUnfinished(GLDev.API_SHOP_CONFIRM_PURCHASE_TRAN, listener, this::commitAll);
    }

    public void queryRestoreOrderResults(PaymentListener<List<RestoreResult>> listener) {
        // Opened and closed at once because the results are already in memory; they come from the
        // latest commitAll and are replaced by the next one.
        GLDev.startTransaction(GLDev.API_SHOP_QUERY_RESTORE_RESULTS);
        GLDev.findTransactionLog(GLDev.API_SHOP_QUERY_RESTORE_RESULTS).success();
        listener.onSuccess(mRestoreResults);
    }

    /**
     * Whether to warn before buying the product. encoding: the text encoding of the request (the
     * body is JSON in UTF-8).
     */
    public void queryPurchaseAlert(Product product, PaymentListener<PurchaseAlert> listener, String encoding) {
        call(GLDev.API_SHOP_QUERY_PURCHASE_ALERT, "shop/purchase_alert", makeParams("product_id", product.getId()),
                new PurchaseAlertListener(new PurchaseAlertQuery(listener)), PurchaseAlert::new);
    }

    public void getPurchaseAlertSetting(PaymentListener<PurchaseAlertSetting> listener) {
        call(GLDev.API_SHOP_GET_PURCHASE_ALERT_SETTING, "shop/purchase_alert_setting", null, listener, PurchaseAlertSetting::new);
    }

    public void updatePurchaseAlertSetting(boolean enabled, double thresholdAmount, PaymentListener<Void> listener, String encoding) {
        // The parser returns null, so a success carries no data; only the HTTP status and error
        // body matter.
        call(GLDev.API_SHOP_UPDATE_PURCHASE_ALERT_SETTING, "shop/purchase_alert_setting/update",
                makeParams("purchase_alert", enabled, "threshold_amount", thresholdAmount), listener, response -> null);
    }

    public void queryTicketStatus(PaymentListener<TicketList> listener) {
        // TicketList brings its own adapter, so this goes through the four-argument call with no
        // Parser.
        call(GLDev.API_SHOP_QUERY_TICKET_STATUS, "shop/tickets", null, new TicketList.ResponseAdapter(listener));
    }

    public void querySubscriptionStatus(PaymentListener<SubscriptionList> listener) {
        call(GLDev.API_SHOP_QUERY_SUBSCRIPTION_STATUS, "shop/subscriptions", null, new SubscriptionList.ResponseAdapter(listener));
    }

    public void querySubscriptionHistory(int offset, int limit, PaymentListener<SubscriptionHistory> listener) {
        call(GLDev.API_SHOP_QUERY_SUBSCRIPTION_HISTORY, "shop/subscription_history", makeParams("offset", offset, "limit", limit),
                new SubscriptionHistory.ResponseAdapter(listener));
    }

    /**
     * @hide The order that a store purchase pays.
     */
    public Order createOrder(PurchaseData purchase) throws JSONException {
        // purchase.purchaseId is null when no payment_log row matched the purchase.
        Order order = new Order(makeParams("purchase_id", purchase.purchaseId, "product_id", purchase.productId).toString());
        order.mPurchase = purchase;
        return order;
    }

    /**
     * @hide Notes whether an unfinished order waits for a pending purchase and hands the orders
     * on.
     */
    public void processOrders(List<Order> orders, PaymentListener listener) {
        // Reset first so an earlier pending order does not stay set; e.g. three orders with the
        // second not consumable give true.
        hasPendingOrder = false;
        for (Order order : orders) {
            hasPendingOrder |= !((BillingManager) purchaseHandler).isConsumable(order.mPurchase);
        }
        listener.onSuccess(orders);
    }

    /**
     * Asks the store for its purchases, rebuilds their payment_log rows and gives job the orders
     * that are neither committed nor failed; with none, the listener gets 17000.
     */
    private void queryUnfinished(final String api, final PaymentListener listener, final OrdersJob job) {
        // Opened before connecting; closing ends it on whichever path answers the listener.
        GLDev.startTransaction(api);
        final PaymentListener closing = new PaymentListener() {
            @Override
            public void onSuccess(Object data) {
                GLDev.findTransactionLog(api).success();
                listener.onSuccess(data);
            }

            @Override
            public void onError(int errorCode, String message) {
                GLDev.findTransactionLog(api).failure(errorCode, message);
                listener.onError(errorCode, message);
            }
        };
        final ShopOrderListener orders = new ShopOrderListener(this, new PaymentListener<List<Order>>() {
            @Override
            public void onSuccess(List<Order> list) {
                try {
                    job.run(list, closing);
                } catch (JSONException e) {
                    // A job's JSON failure becomes ILLEGAL_DATA rather than escaping the billing
                    // callback.
                    closing.onError(PaymentError.ILLEGAL_DATA, "Illegal data.");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                closing.onError(errorCode, message);
            }
        });
        final BillingManager manager = (BillingManager) purchaseHandler;
        manager.billing.startConnection(result -> {
            // Failures go to the ShopOrderListener, whose error path reaches closing.
            if (manager.reportFailure(result, orders)) {
                return;
            }
            try {
                // A throw from queryPurchases is caught below and reported through
                // reportException.
                manager.billing.queryPurchases((PaymentResult queried, List<PurchaseData> purchases) -> {
                    if (manager.reportFailure(queried, orders)) {
                        return;
                    }
                    // recoverUnfinished sees all purchases before any purchase id is joined to
                    // them.
                    manager.recoverUnfinished(purchases);
                    for (PurchaseData purchase : purchases) {
                        // The store's purchase token is the log's transaction_id; a purchase with
                        // no row for this product and current uuid keeps a null purchaseId.
                        PaymentLogEntry entry = historyDb.findByTransactionId(purchase.purchaseToken, purchase.productId, account.getUuid());
                        if (entry != null) {
                            purchase.purchaseId = entry.purchaseId;
                        }
                    }
                    // filterUncommitted decides which purchases reach the job.
                    orders.onSuccess(manager.filterUncommitted(purchases));
                });
            } catch (Exception e) {
                manager.reportException(e, orders);
            }
        });
    }

    private void commitAll(List<Order> orders, PaymentListener listener) {
        // A fresh list on each run, so queryRestoreOrderResults reports only the latest restore or
        // confirm.
        mRestoreResults = new ArrayList<RestoreResult>();
        commitNext(orders, 0, listener);
    }

    // Each order's result callback starts the next one, so commits run one at a time in list order
    // until index reaches the size.
    private void commitNext(final List<Order> orders, final int index, final PaymentListener listener) {
        if (index == orders.size()) {
            // An empty list gives true; results with codes 0 and 17101 give false.
            boolean all = true;
            for (RestoreResult result : mRestoreResults) {
                all &= result.isSuccess();
            }
            listener.onSuccess(all);
            return;
        }
        final Order order = orders.get(index);
        PaymentListener next = new PaymentListener() {
            @Override
            public void onSuccess(Object data) {
                // A success is recorded as code 0 with a null message, sharing the error path so
                // both outcomes record and advance.
                onError(0, null);
            }

            @Override
            public void onError(int errorCode, String message) {
                mRestoreResults.add(new RestoreResult(order, errorCode, message));
                commitNext(orders, index + 1, listener);
            }
        };
        // An order whose purchase is not consumable is not committed; it is recorded with 17101
        // and the loop moves on.
        if (((BillingManager) purchaseHandler).isConsumable(order.mPurchase)) {
            submit(order.mPurchase, next);
        } else {
            next.onError(17101, "The payment transaction is pending");
        }
    }

    private void call(String api, String path, JSONObject params, PaymentListener listener, Parser parser) {
        call(api, path, params, adapter(listener, parser));
    }

    private void call(String api, String path, JSONObject params, PaymentResponseAdapter adapter) {
        // deliver later closes the transaction through findTransactionLog(api), so the same api
        // name must reach both.
        GLDev.startTransaction(api);
        account.getCore().request(api, path, params, adapter);
    }

    // "Shop" becomes the name in parse-error messages; the Parser supplies the typed result, and
    // its JSONException becomes ILLEGAL_RESPONSE.
    private static PaymentResponseAdapter adapter(PaymentListener listener, final Parser parser) {
        return new PaymentResponseAdapter("Shop", listener) {
            @Override
            public Object toPaymentResponse(String response) throws JSONException {
                return parser.parse(response);
            }
        };
    }
}
