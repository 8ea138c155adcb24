/*
 * Holds a purchase result and its purchase data and hands both to the listener when run, so the
 * delivery can be posted as a task.
 */
package net.talveren.gamelib.payment.internal;

/**
 * Passes a purchase result and its purchase data to the purchase listener
 * when run.
 */
public class CallbackInvoker implements Runnable {

    public final BillingService.PurchaseListener callback;
    public final PaymentResult result;
    public final PurchaseData payload;

    public CallbackInvoker(final BillingService manager,
            BillingService.PurchaseListener callback,
                    final PaymentResult result, final PurchaseData payload) {
        this.callback = callback;
        this.result = result;
        this.payload = payload;
    }

    @Override
    public void run() {
        // A null listener makes run do nothing. A non-null one must be a PurchaseResultHandler, or
        // the cast throws.
        if (this.callback != null) {
            ((PurchaseResultHandler) this.callback).handle(result, payload);
        }        
    }
}
