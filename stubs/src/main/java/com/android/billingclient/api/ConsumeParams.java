/* Stand-in for Play Billing (not served on the registries): called members only. */
package com.android.billingclient.api;

public class ConsumeParams {
    private String mToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String token) {
        mToken = token;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }

    public String getPurchaseToken() {
        return mToken;
    }
}
