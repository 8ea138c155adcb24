package net.talveren.gamelib.payment.internal;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;

import net.talveren.gamelib.payment.PaymentListener;

/**
 * 購入済みproductをconsumeするcallback.
 */
public class ConsumePurchaseCallback implements BillingService.BillingCallback {
    /**
     * 親.
     */
    public final BillingManager helper;
    /**
     * 呼出し元へ渡す onSuccess()/onError........
     */
    public final PaymentListener listener;
    /**
     * 購入対象のproduct purchase情報.
     */
    public final PurchaseData purchase;

    /**
     * purchase成功の callback.
     *
     * @param helper   親. (not null)
     * @param listener 呼出し元へ渡す mListener. (nullable)
     * @param purchase 購入対象のproduct purchase情報. (not null)
     */
    public ConsumePurchaseCallback(BillingManager helper, PaymentListener listener, PurchaseData purchase) {
        this.helper = helper;
        this.listener = listener;
        this.purchase = purchase;
    }

    /**
     * billing結果受取..結果に応じてconsumeを起動する.
     */
    @Override
    public void onResult(PaymentResult result) {
        // A connection failure is reported and no consume is attempted.
        if (helper.reportFailure(result, listener)) {
            return;
        }

        try {
            BillingService billing = helper.billing;

            final BillingService.ConsumeHandler handler = new OrderProcessorCallback(this);

            // Only the token goes to the billing client. purchase is handed to
            // ConsumeResponseHandler so it can be returned on success.
            final String token = purchase.purchaseToken;
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
            BillingClient client = billing.getClient("consume");
            // consumeAsync returns at once and the outcome arrives later in
            // ConsumeResponseHandler. The catch below only sees errors raised while starting the
            // request.
            client.consumeAsync(consumeParams, new ConsumeResponseHandler(billing, handler, purchase));
        } catch (Exception e) {
            // reportException maps IllegalStateException to 17219 and anything else to 17220.
            helper.reportException(e, listener);
        }

    }
}
