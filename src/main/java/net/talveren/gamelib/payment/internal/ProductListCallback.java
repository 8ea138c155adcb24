/*
 * Receives the server's ProductList, asks the billing service for store details on its ids, and
 * lets ProductDataListener merge them and answer the caller. An empty list is returned at once,
 * with no store connection.
 */
package net.talveren.gamelib.payment.internal;

import java.util.ArrayList;
import java.util.HashSet;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.shop.Product;
import net.talveren.gamelib.payment.shop.ProductList;
import net.talveren.gamelib.payment.shop.Shop;

/**
 * サーバーの商品一覧にストアの商品情報を付加して呼出し元へ渡す
 */
public class ProductListCallback implements PaymentListener {
    public final Shop shop;
    public final PaymentListener listener;
    /**
     * Set in onSuccess before the store query starts; ProductDataListener reads it when the store
     * answers.
     */
    public ProductList productList;


    public ProductListCallback(Shop shop, PaymentListener listener) {
        this.shop = shop;
        this.listener = listener;
    }

    @Override
    public void onError(int error, String message) {
        listener.onError(error, message);
    }

    @Override
    public void onSuccess(Object data) {
        productList = (ProductList) data;

        if (productList.getProducts().length == 0) {
            listener.onSuccess(productList);
            return;
        }

        // A HashSet, so an id listed twice is queried once.
        HashSet<String> productIds = new HashSet<String>();
        for (final Product product : productList.getProducts()) {
            productIds.add(product.getId());
        }

        ProductDataListener dataListener = new ProductDataListener(this);
        // Assumes the shop's purchaseHandler is a BillingManager; any other handler throws
        // ClassCastException here, outside the try.
        BillingManager manager = (BillingManager) shop.purchaseHandler;
        try {
            ArrayList<String> ids = new ArrayList<String>(productIds);
            manager.billing.startConnection(new ProductQueryCallback(manager, dataListener, ids));
        } catch (Exception e) {
            // Routed through dataListener, whose onError forwards to the same caller listener.
            manager.reportException(e, dataListener);
        }

    }


}
