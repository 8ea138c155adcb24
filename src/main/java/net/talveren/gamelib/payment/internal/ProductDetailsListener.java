/*
 * Purchase step on the billing library's product-details API. It receives the queried product
 * details and, on the main thread, launches the billing flow for the first product. A failed
 * query, an empty result and a failed launch each clear the manager's pending state and hand a
 * PaymentResult with null purchase data to the callback. A successful launch stores the callback
 * in manager.pendingCallback, where PurchaseCancelTask reads it to report a forced cancel.
 */
package net.talveren.gamelib.payment.internal;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.MainThreadInvoker;

public class ProductDetailsListener implements ProductDetailsResponseListener {

        public final BillingService manager;
        public final BillingService.PurchaseListener callback;
        public final Activity activity;

        public ProductDetailsListener(final BillingService manager,
            BillingService.PurchaseListener callback,
                        Activity activity) {
            this.manager = manager;
            this.callback = callback;
            this.activity = activity;
        }

        /**
         * Called when onProductDetailsResponse of ProductDetailsResponseListener is
         * called.
         */
        @Override
        public void onProductDetailsResponse(
            com.android.billingclient.api.BillingResult billingResult,
                List<ProductDetails> details) {

            // The query's BillingResult becomes a PaymentResult tagged with the call name. On
            // failure, that result is what the callback sees.
            final PaymentResult res = this.manager.toPaymentResult(
                    billingResult, "queryProductDetailsAsync");

            if (!res.isSuccess()) {
                this.manager.clearPending();
                // Error
                if (this.callback != null) {
                    ((PurchaseResultHandler) this.callback).handle(res, null);
                }
                return;
            }
            // A successful response with a null or empty list still counts as a failure here. The
            // callback gets a new ERROR result instead of the query's success result.
            if (details == null || details.size() == 0) {
                GLog.i(BillingService.TAG, "queryProductDetailsAsync success"
                        + " but return empty product list.");
                // Success, but the list is null or empty
                this.manager.clearPending();
                if (this.callback != null) {
                    ((PurchaseResultHandler) this.callback).handle(new PaymentResult(
                            BillingClient.BillingResponseCode.ERROR,
                            "Cannot get product detail"
                                    + " in launchPurchaseFlow"), null);
                }
                return;
            }

            // Only the launch is moved to the main thread. The checks above run on whichever
            // thread delivered the response.
            MainThreadInvoker.runAsync(new Runnable() {

                @Override
                public void run() {
                    // Only the first product is bought, and any further entries in the list are
                    // ignored.
                    final ProductDetails productDetails = details.get(0);
                    BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails);

                    // For a subscription, the manager picks one offer. If selectOffer returns
                    // null, no offer token is set and the params carry the product details alone.
                    // Other product types skip this step.
                    if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
                        ProductDetails.SubscriptionOfferDetails offerDetails = manager.selectOffer(productDetails.getSubscriptionOfferDetails());
                        if (offerDetails != null) {
                            builder.setOfferToken(offerDetails.getOfferToken());
                        }
                    }
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                            Collections.unmodifiableList(Arrays.asList(builder.build()));

                    GLog.i(BillingService.TAG, "Start launchBillingFlow.");
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .setObfuscatedAccountId(manager.obfuscatedAccountId)
                            .build();
                    com.android.billingclient.api.BillingResult billingResult =
                            manager.billingClient.launchBillingFlow(activity, billingFlowParams);
                    final PaymentResult res = ProductDetailsListener.this.manager
                            .toPaymentResult(billingResult, "launchBillingFlow");

                    // This res shadows the query result above and reflects only the launch call.
                    if (!res.isSuccess()) {
                        ProductDetailsListener.this.manager.clearPending();
                        // Error
                        if (ProductDetailsListener.this.callback != null) {
                            ((PurchaseResultHandler) ProductDetailsListener.this.callback).handle(res, null);
                        }
                    } else {
                        // On success nothing is reported here. The callback is only parked on the
                        // manager, replacing any earlier pendingCallback.
                        ProductDetailsListener.this.manager.pendingCallback
                                = ProductDetailsListener.this.callback;
                    }
                }
            });
        }
    }
