package net.talveren.gamelib.payment.internal;

/**
 * The consume handler of a ConsumePurchaseCallback (outer), whose listener hears the outcome.
 */
public class OrderProcessorCallback implements BillingService.ConsumeHandler {
    public final ConsumePurchaseCallback outer;

    public OrderProcessorCallback(ConsumePurchaseCallback outer) {
        this.outer = outer;
    }
}
