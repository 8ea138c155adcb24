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
            // The callback must be an OrderProcessorCallback. Success is reported with null, and
            // nothing is reported when the callback or the listener is null.
            OrderProcessorCallback tmp = (OrderProcessorCallback) this.callback;
            if (!tmp.outer.helper.reportFailure(
                    this.result, tmp.outer.listener)) {
                if (tmp.outer.listener != null) {
                    tmp.outer.listener.onSuccess(null);
                }
            }
        }        
    }
}
