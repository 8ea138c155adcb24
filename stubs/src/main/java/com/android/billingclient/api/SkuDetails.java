/* Stand-in for Play Billing (not served on the registries): called members only. */
package com.android.billingclient.api;

public class SkuDetails {
    public SkuDetails(String json) {
    }
}
