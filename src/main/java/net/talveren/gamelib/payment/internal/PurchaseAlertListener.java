/*
 * Passes a purchase alert query's outcome to the owner's callback after recording it in the GLDev
 * transaction log when GLDev is enabled. With a null callback the outcome is only logged.
 */
package net.talveren.gamelib.payment.internal;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.PurchaseAlert;
import net.talveren.gamelib.payment.shop.Shop;

/**
 * Shop.queryPurchaseAlert の結果を呼出し元へ渡す。
 */
public class PurchaseAlertListener implements PaymentListener {
    /**
     * 親.
     */
    public final Shop.PurchaseAlertQuery owner;

    /**
     * シンプルな initializer.
     */
    public PurchaseAlertListener(Shop.PurchaseAlertQuery owner) {
        this.owner = owner;
    }

    @Override
    public void onError(int error, String message) {
        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Shop.queryPurchaseAlert").failure(error, message);
        }

        if (null == owner.callback) {
            return;
        }

        owner.callback.onError(error, message);
    }

    @Override
    public void onSuccess(Object data) {
        // Cast comes before the null-callback check, so data that is not a PurchaseAlert throws
        // even when nobody listens.
        PurchaseAlert alert = (PurchaseAlert) data;
        if (GLDev.isEnabled()) {
            GLDev.findTransactionLog("Shop.queryPurchaseAlert").success();
        }
        if (null == owner.callback) {
            return;
        }

        owner.callback.onSuccess(alert);
    }
}
