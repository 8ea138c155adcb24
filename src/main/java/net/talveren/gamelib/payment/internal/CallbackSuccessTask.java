/*
 * Runnable that finishes a consume step. It reaches through the consume handler to that handler's
 * outer object, then reports the stored result to that object's helper and listener.
 */
package net.talveren.gamelib.payment.internal;

public class CallbackSuccessTask implements Runnable {

    public final BillingService.ConsumeHandler callback;
    public final PaymentResult result;
    public final PurchaseData payload;

    public CallbackSuccessTask(BillingService manager,
            BillingService.ConsumeHandler callback,
                    final PaymentResult result, PurchaseData payload) {
        this.callback = callback;
        this.result = result;
        this.payload = payload;
    }

    // Reports success unless the helper has already handled the result
    @Override
    public void run() {
        if (this.callback != null) {
            // The handler must be an OrderProcessorCallback. The listener gets onSuccess with null
            // only when helper.reportFailure returns false and a listener is set.
            OrderProcessorCallback handler = (OrderProcessorCallback) this.callback;
            if (!handler.outer.helper.reportFailure(
                    this.result, handler.outer.listener)) {
                if (handler.outer.listener != null) {
                    handler.outer.listener.onSuccess(null);
                }
            }
        }        
    }
}
