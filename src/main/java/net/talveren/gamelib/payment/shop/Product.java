package net.talveren.gamelib.payment.shop;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the server lists it: product_id, type ("inapp" or "subs"), name, price, ... and,
 * once the store is asked, the store's data as "store_product_data".
 */
public class Product {
    /**
     * Ids of the subscription products seen in this run.
     */
    private static final Set<String> sSubscriptionIds = new HashSet<String>();

    public final JSONObject mJson;

    public Product(JSONObject json) throws JSONException {
        mJson = json;
        if ("subs".equals(json.optString("type"))) {
            sSubscriptionIds.add(json.getString("product_id"));
        }
    }

    public String getId() {
        return mJson.optString("product_id");
    }

    public JSONObject getJson() {
        return mJson;
    }

    public void writeStoreProductData(JSONObject data) throws JSONException {
        mJson.put("store_product_data", data);
    }

    public static boolean isSubscriptionProductId(String productId) {
        return sSubscriptionIds.contains(productId);
    }
}
