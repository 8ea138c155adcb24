package net.talveren.gamelib.payment.internal;

/**
 * A purchase listener that the billing classes answer through handle().
 */
public abstract class PurchaseResultHandler implements BillingService.PurchaseListener {
    public void handle(PaymentResult result, PurchaseData purchase) {
        onPurchaseFinished(result, purchase);
    }
}
