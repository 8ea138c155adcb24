/*
 * Runs after the billing connection result: it stops on failure, otherwise it picks the item type
 * from the product id and launches the store purchase flow. The nested handler records the outcome
 * in payment_log and calls the listener. A failure marks this user's status-1 rows for the product
 * as status 10. Success records the token under the order's purchaseId. A pending in-app purchase
 * is marked pending and reported as error 17101.
 */
package net.talveren.gamelib.payment.internal;

import android.app.Activity;
import android.content.ContentValues;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Order;
import net.talveren.gamelib.payment.shop.Product;

/**
 * billing接続結果を受け取り、purchaseを起動するcallback
 */
public class PurchaseCallback implements BillingService.BillingCallback {
    /**
     * purchase起動の context.
     */
    public final Activity activity;

    /**
     * 親.
     */
    public final BillingManager helper;
    /**
     * 購入対象のorder情報.
     */
    public final Order order;
    /**
     * 購入完了のcallback.
     */
    public final PaymentListener listener;

    /**
     * purchase request成功の callback.
     *
     * @param helper   親. (not null)
     * @param listener 購入完了のcallback. (nullable)
     * @param order    購入対象のorder情報. (not null)
     * @param context  purchase起動の context. (not null)
     */
    public PurchaseCallback(BillingManager helper, PaymentListener listener, Order order, Activity context) {
        this.helper = helper;
        this.listener = listener;
        this.order = order;
        this.activity = context;
    }

    /**
     * billing結果受取..結果に応じてpurchaseを起動する.
     */
    @Override
    public void onResult(PaymentResult result) {
        if (helper.reportFailure(result, listener)) {
            return;
        }

        try {
            {
                String uuid = helper.payment.getUuid();
                if (!TextUtils.isEmpty(uuid)) {
                    // With no uuid the hash is not set, so whatever value the billing service
                    // already held is kept.
                    helper.billing.uuidHash = BillingService.hashUuid(uuid);
                }
            }

            final String productId = order.getProductId();
            final BillingService.ItemType type;
            // Subscription ids launch as ITEM_TYPE_SUBSCRIPTION; every other id launches as
            // ITEM_TYPE_INAPP.
            if (Product.isSubscriptionProductId(productId)) {
                // サブスクリプション Product
                type = BillingService.ItemType.ITEM_TYPE_SUBSCRIPTION;
            } else {
                // スクリプションではない Product
                type = BillingService.ItemType.ITEM_TYPE_INAPP;
            }

            BillingService.PurchaseListener purchaseListener = new PurchaseResultHandler() {
                @Override
                public void onPurchaseFinished(PaymentResult result, PurchaseData purchase) {
                    try {
                        // reportFailure has already told the listener; the update below marks
                        // every row for this user and product still at status 1 as status 10, with
                        // the response code stored in error.
                        if (helper.reportFailure(result, listener)) {
                            //販売エラーのまま.　ステータス更新
                            String uuid = helper.payment.getUuid();
                            {
                                ContentValues values = new ContentValues();
                                String[] args = new String[]{uuid, productId};
                                values.put("status", 10);
                                values.put("error", result.responseCode);
                                helper.database.getWritableDatabase().update("payment_log", values, "uuid=? and product_id=? and status=1", args);
                            }
                            return;
                        }

                        String purchaseId = order.getPurchaseId();
                        // The order's purchaseId is attached before recording, so the row and the
                        // object passed to the listener carry the same id.
                        purchase.purchaseId = purchaseId;

                        //payment_logテーブルにステータスを記録する。

                        helper.database.recordTransaction(purchase.productId, purchase.purchaseToken, purchaseId, helper.payment.getUuid());

                        // Without a listener the transaction is still recorded, but a pending
                        // in-app purchase is not marked pending.
                        if (listener == null) {
                            return;
                        }

                        // Subscriptions report success in any purchase state, pending included.
                        if (Product.isSubscriptionProductId(purchase.productId)) {
                            // サブスクリプション
                            listener.onSuccess(purchase);

                            return;
                        }

                        // スクリプションではない
                        if (purchase.purchaseState != Purchase.PurchaseState.PENDING) {
                            // 購入成功
                            listener.onSuccess(purchase);
                        } else {
                            // 購入保留
                            helper.database.markPending(purchase.purchaseToken);
                            listener.onError(17101, "The payment transaction is pending");
                        }
                    } catch (Exception e) {
                        // Any exception in recording or in the listener's own callbacks ends up
                        // here, not in the outer catch.
                        helper.reportException(e, listener);
                    }
                }
            };

            helper.billing.launchPurchase(activity, type, productId, purchaseListener);
        } catch (Exception e) {
            helper.reportException(e, listener);
        }
    }
}
