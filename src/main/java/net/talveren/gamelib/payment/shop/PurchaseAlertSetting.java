/*
 * Reads purchase_alert and threshold_amount from the answer's entry; a missing or mistyped field
 * throws JSONException in the constructor, which the Shop adapter reports as ILLEGAL_RESPONSE.
 */
package net.talveren.gamelib.payment.shop;

import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONException;

/**
 * The user's purchase alert setting.
 */
public class PurchaseAlertSetting extends PaymentResponse {
    public boolean mPurchaseAlert;
    public double mThresholdAmount;

    /**
     * @hide
     */
    public PurchaseAlertSetting(String response) throws JSONException {
        super(response);
        mPurchaseAlert = getEntry().getBoolean("purchase_alert");
        mThresholdAmount = getEntry().getDouble("threshold_amount");
    }

    public boolean isPurchaseAlert() {
        return mPurchaseAlert;
    }

    public double getThresholdAmount() {
        return mThresholdAmount;
    }
}
