/*
 * Stand-in for Play Billing's client (not served on the registries): called members only. It
 * answers UNPAID: a purchase flow ends a moment later with USER_CANCELED and no purchase, a query
 * finds no purchase, a consume nothing to consume. Product details come from the server
 * stand-in's catalog (in_store true). Listeners run on the main thread, as with the real client.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import gameserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private PurchasesUpdatedListener mListener;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    protected BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /** The client builds itself in place. */
    public static BillingClient newBuilder(Context context) {
        // Unlike the real newBuilder, which returns a separate Builder, this returns the client
        // itself, and the context goes unused.
        return new BillingClient(null);
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        mListener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Connection setup always reports OK here, where the real client can report failures such
        // as BILLING_UNAVAILABLE.
        mMain.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature counts as supported, whereas the real client answers from the device's
        // Play Store.
        return result(BillingResponseCode.OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.mProducts) {
            JSONObject entry = inStore(product.mId, product.mType);
            if (entry != null) details.add(new ProductDetails(entry));
        }
        mMain.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.mSkus) {
            JSONObject entry = inStore(sku, params.mType);
            if (entry != null) details.add(new SkuDetails(entry.toString()));
        }
        mMain.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /** The billing screen opens; a moment later the user leaves it without paying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No billing screen is shown: activity and params go unused, and 500 ms later the listener
        // gets USER_CANCELED with null purchases.
        mMain.postDelayed(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null), 500);
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        mMain.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.emptyList()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        mMain.post(() -> listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken()));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static JSONObject inStore(String id, String type) {
        JSONArray catalog = GameServer.catalog();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject entry = catalog.optJSONObject(i);
            if (entry.optString("product_id").equals(id) && entry.optString("type").equals(type)
                    && entry.optBoolean("in_store")) return entry;
        }
        return null;
    }
}
