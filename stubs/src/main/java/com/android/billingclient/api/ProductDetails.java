/* Stand-in for Play Billing (not served on the registries): called members only. */
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/** A product's store details, from a catalog entry (product_id, type, name, price, currency). */
public class ProductDetails {
    private final JSONObject mEntry;

    ProductDetails(JSONObject entry) {
        mEntry = entry;
    }

    public String getProductId() {
        return mEntry.optString("product_id");
    }

    public String getProductType() {
        return mEntry.optString("type");
    }

    public String getTitle() {
        return mEntry.optString("name");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(getProductType()) ? new OneTimePurchaseOfferDetails() : null;
    }

    /** A subscription has one offer. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(getProductType())
                ? Collections.singletonList(new SubscriptionOfferDetails()) : null;
    }

    public class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            // Play Billing gives a locale-formatted price; this stub gives the currency code, a
            // space and the whole price, such as "JPY 120".
            return mEntry.optString("currency") + " " + mEntry.optLong("price");
        }

        public long getPriceAmountMicros() {
            return mEntry.optLong("price") * 1000000L;
        }

        public String getPriceCurrencyCode() {
            return mEntry.optString("currency");
        }
    }

    public class SubscriptionOfferDetails {
        public String getOfferToken() {
            return "offer:" + getProductId();
        }
    }
}
