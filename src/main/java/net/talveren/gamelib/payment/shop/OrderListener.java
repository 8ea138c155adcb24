package net.talveren.gamelib.payment.shop;

import net.talveren.gamelib.payment.PaymentListener;

/**
 * Receives an order; onNeedCautionBeforePurchase instead of onSuccess when the purchase alert
 * applies to it.
 */
public interface OrderListener extends PaymentListener<Order> {
    void onNeedCautionBeforePurchase(Order order);
}
