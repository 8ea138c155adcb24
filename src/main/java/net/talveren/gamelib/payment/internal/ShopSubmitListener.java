package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Shop;

/**
 * Receives the purchase from the first stage of a shop submit and starts the
 * second stage with it.
 */
public class ShopSubmitListener implements PaymentListener {

    public final Shop.SubmitContext context;
    public ShopSubmitListener(Shop.SubmitContext context) {
        this.context = context;
    }

    @Override
    public void onError(int errorCode, String message) {
        // Only first-stage failures are logged here. Success is logged after the second stage, by
        // PaymentCallbackAdapter.
        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Shop.submit").failure(errorCode,
                    message);
        }
        if (this.context.listener != null) {
            this.context.listener.onError(errorCode, message);
        }
    }

    @Override
    public void onSuccess(Object result) {
        // Start the second stage with the purchase
        PurchaseData completedPurchase = (PurchaseData) result;
        // The first stage's result must be a PurchaseData. The second stage reports through the
        // adapter to this same context's listener.
        this.context.outer.submit(completedPurchase, new PaymentCallbackAdapter(this));
    }

}
