package net.talveren.gamelib.payment.internal;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;

/**
 * A store purchase. purchaseState 2 is pending; developerPayload is the account id the flow was
 * launched with; purchaseId is the game-lib order it pays for, once known.
 */
public class PurchaseData {
    public final String productId;
    public final String purchaseToken;
    public final int purchaseState;
    public final String developerPayload;
    public final String json;
    public String purchaseId = null;

    public PurchaseData(Purchase purchase) {
        productId = purchase.getProducts().get(0);
        purchaseToken = purchase.getPurchaseToken();
        purchaseState = purchase.getPurchaseState();
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        developerPayload = (ids == null) ? null : ids.getObfuscatedAccountId();
        json = purchase.getOriginalJson();
    }
}
