/*
 * Sits between the shop and a caller's OrderListener and checks orders against the local payment
 * history before passing them on. Errors are forwarded unchanged. The caution and success
 * callbacks first attach the product JSON to the order. They then look up a history entry by
 * purchase id, product id and account UUID. They forward the order only when an entry is found,
 * and otherwise report error 17217.
 */
package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.payment.shop.Order;
import net.talveren.gamelib.payment.shop.OrderListener;
import net.talveren.gamelib.payment.shop.Product;
import net.talveren.gamelib.payment.shop.Shop;

public class OrderValidationListener implements OrderListener {

    public final Shop shop;
    public final Product product;
    public final OrderListener listener;

    public OrderValidationListener(Shop shop, Product product, OrderListener listener) {
        this.shop = shop;
        this.product = product;
        this.listener = listener;

    }
    @Override
    public void onError(int errorCode, String message) {
        if (listener != null) {
            listener.onError(errorCode, message);
        }
    }

    @Override
    public void onNeedCautionBeforePurchase(Order order) {
        // A pending order on the shop stops the caution path with error 16010, before the order is
        // touched or the history is read.
        if (shop.hasPendingOrder) {
            if (listener != null) {
                listener.onError(16010, "Exist Unfinished Pending Order");
            }
            return;
        }
        // The order is changed and the history is read even when no listener is set.
        order.setProductJson(product.getJson());
        PaymentLogEntry logEntry = shop.historyDb.findByPurchaseId(
                order.getPurchaseId(), order.getProductId(),
                shop.account.getUuid());
        if (listener != null) {
            if (logEntry != null) {
                listener.onNeedCautionBeforePurchase(order);
            } else {
                listener.onError(17217,
                        "Local History DB is not found");
            }
        }
    }

    @Override
    public void onSuccess(Order completedOrder) {
        // Unlike the caution path, success does not check shop.hasPendingOrder.
        completedOrder.setProductJson(product.getJson());
        PaymentLogEntry logEntry = shop.historyDb.findByPurchaseId(
                completedOrder.getPurchaseId(), completedOrder.getProductId(),
                shop.account.getUuid());
        if (listener != null) {
            if (logEntry != null) {
                listener.onSuccess(completedOrder);
            } else {
                listener.onError(17217,
                        "Local History DB is not found");
            }
        }
    }
}
