/*
 * Runs when the billing client reports its connection result. A failed result stops at
 * reportFailure; otherwise one query entry per product id is built, typed as subscription or
 * in-app from the ids Product has recorded, and the store is asked asynchronously. The store's
 * answer goes through reportFailure again, then becomes a map from product id to a small JSON
 * object handed to the listener. When reportFailure returns true, this class adds nothing of its
 * own.
 */
package net.talveren.gamelib.payment.internal;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.talveren.gamelib.payment.PaymentError;
import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Product;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Once connected, asks the store for the products' details and hands the listener a map of
 * product id to the store's JSON (product_id, title and, for in-app products, price,
 * price_amount_micros, price_currency_code).
 */
public class ProductQueryCallback implements BillingService.BillingCallback {
    public final BillingManager manager;
    public final PaymentListener listener;
    public final List<String> productIds;

    public ProductQueryCallback(BillingManager manager, PaymentListener listener, List<String> productIds) {
        this.manager = manager;
        this.listener = listener;
        this.productIds = productIds;
    }

    @Override
    public void onResult(PaymentResult result) {
        // reportFailure returns true when the result is a failure it has taken over; nothing more
        // is done here then.
        if (manager.reportFailure(result, listener)) {
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
        for (String id : productIds) {
            // Only ids that Product saw with type "subs" in this process are queried as SUBS; any
            // other id, including one never parsed, goes as INAPP.
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(
                    Product.isSubscriptionProductId(id) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP).build());
        }
        manager.billing.billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> details) {
                        // The BillingResult is first turned into a PaymentResult tagged with the
                        // action name, so store failures take the same path as a failed
                        // connection.
                        if (manager.reportFailure(manager.billing.toPaymentResult(billingResult, "queryProductDetailsAsync"), listener)) {
                            return;
                        }
                        HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
                        try {
                            for (ProductDetails detail : details) {
                                JSONObject json = new JSONObject().put("product_id", detail.getProductId()).put("title", detail.getTitle());
                                ProductDetails.OneTimePurchaseOfferDetails offer = detail.getOneTimePurchaseOfferDetails();
                                // Subscription products have no one-time offer, so their JSON
                                // carries only product_id and title.
                                if (offer != null) {
                                    json.put("price", offer.getFormattedPrice()).put("price_amount_micros", offer.getPriceAmountMicros())
                                            .put("price_currency_code", offer.getPriceCurrencyCode());
                                }
                                // An id the store did not return gets no key, which is what
                                // ProductList.removeProductsNotDefinedInStore tests for.
                                map.put(detail.getProductId(), json);
                            }
                        } catch (JSONException e) {
                            // A JSON error discards the whole map; the listener never gets a
                            // partial one.
                            listener.onError(PaymentError.ILLEGAL_RESPONSE, e.getMessage());
                            return;
                        }
                        listener.onSuccess(map);
                    }
                });
    }
}
