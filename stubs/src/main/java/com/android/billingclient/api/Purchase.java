/* Stand-in for Play Billing (not served on the registries): called members only. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/** A purchase from its JSON: productId, purchaseToken, purchaseState (0 paid, 4 pending), obfuscatedAccountId. */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mJson;
    private final JSONObject mObject;

    /**
     * The signature is ignored here, unlike Play Billing, whose Purchase keeps it for
     * getSignature().
     */
    public Purchase(String json, String signature) throws JSONException {
        mJson = json;
        mObject = new JSONObject(json);
    }

    public String getOriginalJson() {
        return mJson;
    }

    public List<String> getProducts() {
        return Collections.singletonList(mObject.optString("productId"));
    }

    public String getPurchaseToken() {
        return mObject.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return mObject.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String id = mObject.optString("obfuscatedAccountId", null);
        return id == null ? null : new AccountIdentifiers(id);
    }
}
