/*
 * Turns the unfinished purchases it receives into Order objects and passes them to the shop for
 * processing, with the caller's listener. An empty list becomes error 17000. A JSON failure
 * becomes ILLEGAL_RESPONSE. Errors reach the listener only when it is not null.
 */
package net.talveren.gamelib.payment.internal;

import java.util.ArrayList;
import java.util.List;

import net.talveren.gamelib.payment.PaymentError;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Order;
import net.talveren.gamelib.payment.shop.Shop;

import org.json.JSONException;

/**
 * 購入情報を Order に変換し、処理終了後に onError(), 又は onSuccess()
 * を、呼出し元へ渡す。
 */
public class ShopOrderListener implements PaymentListener {
    /**
     * 呼出し元へ渡す onSuccess()/onError():.
     */
    public final PaymentListener listener;
    /**
     * 親.
     */
    public final Shop shop;

    /**
     * シンプルな initializer.
     */
    public ShopOrderListener(Shop owner, PaymentListener callback) {
        shop = owner;
        listener = callback;
    }

    @Override
    public void onError(int error, String message) {
        if (null != listener) {
            listener.onError(error, message);
        }
    }

    @Override
    public void onSuccess(Object data) {
        List<PurchaseData> purchases = (List<PurchaseData>) data;
        // Goes through this class's onError, so with a null listener nothing is reported.
        if (purchases.size() == 0) {
            onError(17000, "There is no remain order");
            return;
        }
        ArrayList<Order> orders = new ArrayList<Order>();
        for (PurchaseData purchase : purchases) {
            // One parse failure aborts the whole batch; orders already built are dropped and
            // processOrders is not called.
            try {
                Order order = shop.createOrder(purchase);
                orders.add(order);
            } catch (JSONException e) {
                onError(PaymentError.ILLEGAL_RESPONSE, "Failed to parse JSON");
                return;
            }
        }
        shop.processOrders(orders, listener);
    }
}
