package net.talveren.gamelib.payment.shop;

import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether to warn before buying a product: this month's total, the threshold, the price.
 */
public class PurchaseAlert extends PaymentResponse {
    public double mTotalAmount;
    public double mThresholdAmount;
    public double mPrice;
    public boolean mPurchaseAlert;
    public boolean mDisplayAlert;

    /**
     * @hide
     */
    public PurchaseAlert(String response) throws JSONException {
        super(response);
        JSONObject entry = getEntry();
        mTotalAmount = entry.getDouble("total_amount");
        mThresholdAmount = entry.getDouble("threshold_amount");
        mPrice = entry.getDouble("price");
        mPurchaseAlert = entry.getBoolean("purchase_alert");
        mDisplayAlert = entry.getBoolean("display_alert");
    }

    public double getTotalAmount() {
        return mTotalAmount;
    }

    public double getThresholdAmount() {
        return mThresholdAmount;
    }

    public double getPrice() {
        return mPrice;
    }

    /**
     * @return true if the user's purchase alert is on
     */
    public boolean isPurchaseAlert() {
        return mPurchaseAlert;
    }

    /**
     * @return true if the purchase would pass the threshold while the alert is on
     */
    public boolean isDisplayAlert() {
        return mDisplayAlert;
    }
}
