package net.talveren.gamelib.payment.internal;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.talveren.gamelib.core.MainThreadInvoker;

/**
 * Around the Play Billing client. One operation runs at a time (currentAction); a launched
 * purchase flow waits as pendingCallback for the client's purchase update.
 */
public class BillingService implements PurchasesUpdatedListener {

    public static final String TAG = "BillingService";

    public interface BillingCallback {
        void onResult(PaymentResult result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(PaymentResult result, PurchaseData purchase);
    }

    /**
     * The handler of a consume; CallbackSuccessTask answers it.
     */
    public interface ConsumeHandler {
    }

    public interface PurchaseQueryCallback {
        void onPurchasesQueried(PaymentResult result, List<PurchaseData> purchases);
    }

    public enum ItemType {
        ITEM_TYPE_INAPP, ITEM_TYPE_SUBSCRIPTION
    }

    public BillingClient billingClient;
    /**
     * Buys through SkuDetails instead of ProductDetails.
     */
    public boolean belEnabled = false;
    public String currentAction = null;
    public PurchaseListener pendingCallback = null;
    public String uuidHash = null;
    public String obfuscatedAccountId = null;

    public BillingService(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    /**
     * The client for action; IllegalStateException while another operation runs.
     */
    public BillingClient getClient(String action) {
        if (currentAction != null) {
            throw new IllegalStateException(currentAction + " is in progress");
        }
        currentAction = action;
        return billingClient;
    }

    public void clearPending() {
        currentAction = null;
    }

    public void endOperation() {
        currentAction = null;
        pendingCallback = null;
    }

    /**
     * callback gets the connection result on the main thread.
     */
    public void startConnection(final BillingCallback callback) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                callback.onResult(toPaymentResult(result, "startConnection"));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Looks the product up and launches the billing flow for the user of uuidHash; listener gets
     * the purchase or the failure.
     */
    public void launchPurchase(Activity activity, ItemType type, String productId, PurchaseListener listener) {
        BillingClient client = getClient("launchPurchaseFlow");
        obfuscatedAccountId = uuidHash;
        String productType = (type == ItemType.ITEM_TYPE_SUBSCRIPTION) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        if (belEnabled) {
            client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(productId))
                    .setType(productType).build(), new SkuDetailsListener(this, listener, activity));
        } else {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId).setProductType(productType).build();
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(product)).build(), new ProductDetailsListener(this, listener, activity));
        }
    }

    /**
     * The store's in-app purchases, then its subscriptions when the client supports them.
     */
    public void queryPurchases(PurchaseQueryCallback callback) {
        getClient("queryPurchases").queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesQueryListener(this, callback, new ArrayList<PurchaseData>(),
                        new PaymentResult(BillingClient.BillingResponseCode.OK, "queryPurchasesAsync")));
    }

    public static boolean needsSubsQuery(BillingService manager) {
        return manager.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                .getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public static void mergePurchases(BillingService manager, List<PurchaseData> purchases, List<Purchase> list) {
        for (Purchase purchase : list) {
            purchases.add(new PurchaseData(purchase));
        }
    }

    public void deliverPurchases(final PurchaseQueryCallback callback, final PaymentResult result, final List<PurchaseData> purchases) {
        MainThreadInvoker.runAsync(new Runnable() {
            @Override
            public void run() {
                callback.onPurchasesQueried(result, purchases);
            }
        });
    }

    /**
     * The client's purchase update ends the running purchase flow. An update with no flow
     * running (e.g. after a forced cancellation) is left to the purchase query.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (!"launchPurchaseFlow".equals(currentAction)) {
            return;
        }
        PurchaseListener callback = pendingCallback;
        endOperation();
        PurchaseData purchase = (purchases == null || purchases.isEmpty()) ? null : new PurchaseData(purchases.get(0));
        MainThreadInvoker.runAsync(new CallbackInvoker(this, callback, toPaymentResult(billingResult, "launchPurchaseFlow"), purchase));
    }

    public PaymentResult toPaymentResult(BillingResult result, String action) {
        return new PaymentResult(result.getResponseCode(), action + ": " + result.getDebugMessage());
    }

    /**
     * The first offer, or null when there is none.
     */
    public ProductDetails.SubscriptionOfferDetails selectOffer(List<ProductDetails.SubscriptionOfferDetails> offers) {
        return (offers == null || offers.isEmpty()) ? null : offers.get(0);
    }

    /**
     * SHA-256 of the uuid in hex: the purchase's account id, which BillingManager.isOwnedBy
     * compares.
     */
    public static String hashUuid(String uuid) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(uuid.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
