/* Stand-in for Play Billing (not served on the registries): called members only. */
package com.android.billingclient.api;

/** A response code; newBuilder() builds one in place. */
public class BillingResult {
    private int mCode;

    public static BillingResult newBuilder() {
        return new BillingResult();
    }

    public BillingResult setResponseCode(int code) {
        mCode = code;
        return this;
    }

    public BillingResult build() {
        return this;
    }

    public int getResponseCode() {
        return mCode;
    }

    public String getDebugMessage() {
        return "";
    }
}
