package net.talveren.gamelib.payment.shop;

import net.talveren.gamelib.payment.internal.PurchaseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order for a product: purchase_id, product_id, and the product as "product".
 */
public class Order {
    public final JSONObject mJson;
    /**
     * @hide The store purchase that pays an unfinished order.
     */
    public PurchaseData mPurchase = null;

    public Order(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    public String getPurchaseId() {
        return mJson.optString("purchase_id");
    }

    public String getProductId() {
        return mJson.optString("product_id");
    }

    public void setProductJson(JSONObject product) {
        try {
            mJson.put("product", product);
        } catch (JSONException ignore) {
        }
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
