/* Stand-in for Play Billing (not served on the registries): called members only. */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> mSkus;
    String mType;

    public static SkuDetailsParams newBuilder() {
        return new SkuDetailsParams();
    }

    public SkuDetailsParams setSkusList(List<String> skus) {
        mSkus = skus;
        return this;
    }

    public SkuDetailsParams setType(String type) {
        mType = type;
        return this;
    }

    public SkuDetailsParams build() {
        return this;
    }
}
