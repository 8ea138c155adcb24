/*
 * Receives the billing client's consume response, ends the BillingService operation, converts the
 * BillingResult, and passes it to the ConsumeHandler on the main thread through
 * CallbackSuccessTask. On failure the task gets a null purchase; on success it gets the
 * PurchaseData stored at construction.
 */
package net.talveren.gamelib.payment.internal;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

import net.talveren.gamelib.core.MainThreadInvoker;

public class ConsumeResponseHandler implements ConsumeResponseListener {
    public final BillingService billing;
    public final BillingService.ConsumeHandler callback;
    public final PurchaseData purchase;

    public ConsumeResponseHandler(BillingService billing, BillingService.ConsumeHandler callback, PurchaseData purchase) {
        this.billing = billing;
        this.callback = callback;
        this.purchase = purchase;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // Runs before the result is checked, so the operation ends on both the success path and
        // the failure path.
        this.billing.endOperation();
        PaymentResult paymentResult = this.billing.toPaymentResult(billingResult, "consumeAsync");
        // 失敗時
        if (!paymentResult.isSuccess()) {
            MainThreadInvoker.runAsync(new CallbackSuccessTask(billing, callback, paymentResult, null));
            return;
        }

        // 成功時
        MainThreadInvoker.runAsync(new CallbackSuccessTask(billing, callback, paymentResult, purchase));
    }
}
