/* Stand-in for Play Billing (not served on the registries): called members only. */
package com.android.billingclient.api;

/** No purchase is found of any type, so the type is not kept. */
public class QueryPurchasesParams {
    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    public QueryPurchasesParams setProductType(String type) {
        return this;
    }

    public QueryPurchasesParams build() {
        return this;
    }
}
