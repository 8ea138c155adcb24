package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.payment.PaymentListener;

/**
 * Adapts from PaymentListener in internal API to CallbackListener. This class
 * has an implied dependency to the internal data between the Shop and this
 * class.
 */
public class PaymentCallbackAdapter implements PaymentListener {
    /**
     * Gives access to the submit context whose listener receives the final outcome.
     */
    public final ShopSubmitListener parent;

    public PaymentCallbackAdapter(ShopSubmitListener parent) {
        this.parent = parent;
    }

    @Override
    public void onError(int errorCode, String message) {
        // This writes to the same "Shop.submit" transaction log that ShopSubmitListener uses for
        // first-stage failures.
        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Shop.submit").failure(errorCode,
                    message);
        }
        if (this.parent.context.listener != null) {
            this.parent.context.listener.onError(errorCode, message);
        }
    }

    @Override
    public void onSuccess(Object result) {
        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Shop.submit").success();
        }
        if (this.parent.context.listener != null) {
            // Whatever the second stage returned, the outer listener receives null.
            this.parent.context.listener.onSuccess(null);
        }
    }
}
