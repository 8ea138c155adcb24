/*
 * Collects owned purchases across one or two queryPurchasesAsync calls into a shared list and
 * delivers them through the manager. The first response is merged into the list. If the manager
 * says no subscription query is needed, the list is delivered at once. Otherwise a SUBS query is
 * issued, and its purchases are merged before delivery. A failure at either step delivers that
 * step's failed result with a null list. The manager's pending state is cleared before every
 * delivery.
 */
package net.talveren.gamelib.payment.internal;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

    public class PurchasesQueryListener implements PurchasesResponseListener {
        public final BillingService manager;
        public final BillingService.PurchaseQueryCallback callback;
        /**
         * Raw-typed list that both responses are merged into. It is delivered as the purchase list
         * on success.
         */
        public final List purchases;
        /**
         * Result delivered on success in place of the responses' own results.
         */
        public final PaymentResult result;


        public PurchasesQueryListener(BillingService manager,
            BillingService.PurchaseQueryCallback callback,
                List purchases, PaymentResult result) {
            this.manager = manager;
            this.callback = callback;
            this.purchases = purchases;
            this.result = result;
        }
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult,
                List<Purchase> list) {
            final PaymentResult res = this.manager.toPaymentResult(
                    billingResult,
                    "queryPurchasesAsync");

            if (!res.isSuccess()) {
                this.manager.clearPending();
                // On failure the list built so far is not passed on, and the callback gets null
                // instead.
                this.manager.deliverPurchases(callback,
                        res, null);
                return;
            }
            // Merging before the subscription check means the first query's purchases are already
            // in the list when the SUBS response arrives.
            BillingService.mergePurchases(this.manager, purchases, list);
            if (!BillingService.needsSubsQuery(this.manager)) {
                // No subscription query needed, deliver the result as is
                this.manager.clearPending();
                this.manager.deliverPurchases(this.callback,
                        result, this.purchases);
            } else {
                // Otherwise load subscription purchases as well
                this.manager.billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(
                                        BillingClient.ProductType.SUBS).build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(
                                    final BillingResult billingResult,
                                    List<Purchase> list) {
                                // got subscriptions, the query has finished

                                PurchasesQueryListener.this.manager
                                        .clearPending();

                                final PaymentResult res
                                        = PurchasesQueryListener.this.manager
                                        .toPaymentResult(billingResult,
                                        "queryPurchasesAsync");

                                // For example, a first response with two purchases followed by a
                                // failed SUBS query ends with the failed result and null. Those
                                // two merged purchases are not delivered.
                                if (!res.isSuccess()) {
                                    PurchasesQueryListener.this.manager
                                            .deliverPurchases(
                                            PurchasesQueryListener.this.callback,
                                            res, null);
                                    return;
                                }

                                BillingService.mergePurchases(PurchasesQueryListener.this.manager,
                                        PurchasesQueryListener.this.purchases, list);
                                PurchasesQueryListener.this.manager
                                        .deliverPurchases(
                                        PurchasesQueryListener.this.callback,
                                        PurchasesQueryListener.this.result,
                                        PurchasesQueryListener.this.purchases);
                            }
                        }
                );
            }
        }
    }
