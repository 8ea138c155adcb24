package net.talveren.gamelib.payment.internal;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.MainThreadInvoker;

    public class SkuDetailsListener implements SkuDetailsResponseListener {

        public final BillingService manager;
        public final BillingService.PurchaseListener callback;
        public final Activity activity;

        public SkuDetailsListener(final BillingService manager,
            BillingService.PurchaseListener callback,
                        Activity activity) {
            this.manager = manager;
            this.callback = callback;
            this.activity = activity;
        }

        /**
         * Called when onSkuDetailsResponse of SkuDetailsResponseListener is
         * called.
         */
        @Override
        public void onSkuDetailsResponse(
            com.android.billingclient.api.BillingResult billingResult,
                List<SkuDetails> details) {

            // The converted result, tagged querySkuDetailsAsync, is passed to the callback
            // unchanged when the query fails.
            final PaymentResult res = this.manager.toPaymentResult(
                    billingResult, "querySkuDetailsAsync");

            if (!res.isSuccess()) {
                this.manager.clearPending();
                // Error
                if (this.callback != null) {
                    ((PurchaseResultHandler) this.callback).handle(res, null);
                }
                return;
            }
            // A successful query that returns null or no SKUs becomes a new ERROR result, so the
            // callback never sees a success without details.
            if (details == null || details.size() == 0) {
                GLog.i(BillingService.TAG, "querySkuDetailsAsync success"
                        + " but return empty sku list.");
                // Success, but the list is null or empty
                this.manager.clearPending();
                if (this.callback != null) {
                    ((PurchaseResultHandler) this.callback).handle(new PaymentResult(
                            BillingClient.BillingResponseCode.ERROR,
                            "Cannot get sku detail"
                                    + " in launchPurchaseFlow"), null);
                }
                return;
            }

            // There is no subscription offer step here. The SkuDetails alone define the product in
            // the flow params.
            MainThreadInvoker.runAsync(new Runnable() {

                @Override
                public void run() {
                    GLog.i(BillingService.TAG, "Start launchBillingFlow.");
                    // Only details.get(0) is used, and further SKUs are ignored.
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(details.get(0))
                            .setObfuscatedAccountId(manager.obfuscatedAccountId)
                            .build();
                    com.android.billingclient.api.BillingResult billingResult =
                            manager.billingClient.launchBillingFlow(activity, billingFlowParams);
                    final PaymentResult res
                            = SkuDetailsListener.this.manager
                            .toPaymentResult(billingResult,
                            "launchBillingFlow");
                    // This res covers only the launch call and shadows the query result.
                    if (!res.isSuccess()) {
                        SkuDetailsListener.this.manager.clearPending();
                        // Error
                        if (SkuDetailsListener.this.callback != null) {
                            ((PurchaseResultHandler) SkuDetailsListener.this.callback).handle(res, null);
                        }
                    } else {
                        // A successful launch reports nothing yet. The callback replaces any
                        // earlier pendingCallback, which PurchaseCancelTask reads when forcing a
                        // cancel.
                        SkuDetailsListener.this.manager.pendingCallback
                                = SkuDetailsListener.this.callback;
                    }
                }
            });
        }
    }
