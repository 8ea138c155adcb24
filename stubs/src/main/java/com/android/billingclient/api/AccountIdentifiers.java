/* Stand-in for Play Billing (not served on the registries): called members only. */
package com.android.billingclient.api;

public class AccountIdentifiers {
    private final String mAccountId;

    AccountIdentifiers(String accountId) {
        mAccountId = accountId;
    }

    public String getObfuscatedAccountId() {
        return mAccountId;
    }
}
