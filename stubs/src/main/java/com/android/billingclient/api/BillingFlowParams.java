/* Stand-in for Play Billing (not served on the registries): called members only. */
package com.android.billingclient.api;

import java.util.List;

/** Every flow ends unpaid whatever it buys, so nothing is kept. */
public class BillingFlowParams {
    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> products) {
        return this;
    }

    public BillingFlowParams setSkuDetails(SkuDetails sku) {
        return this;
    }

    public BillingFlowParams setObfuscatedAccountId(String accountId) {
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }

    public static class ProductDetailsParams {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            public Builder setProductDetails(ProductDetails details) {
                return this;
            }

            public Builder setOfferToken(String token) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams();
            }
        }
    }
}
