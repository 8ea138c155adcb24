/*
 * Fills the server product list held by ProductListCallback with store details and reports that
 * list to the parent's listener. Errors pass to the parent's listener unchanged. In the store map
 * each key is a product id and each value is its JSON. A product is written and cached only when
 * the map has an entry for its id.
 */
package net.talveren.gamelib.payment.internal;

import java.util.HashMap;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.shop.PurchaseSettings;
import net.talveren.gamelib.payment.shop.Product;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDataListener implements PaymentListener {
    public final ProductListCallback parent;

    public ProductDataListener(ProductListCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onError(int error, String message) {
        parent.listener.onError(error, message);
    }

    @Override
    public void onSuccess(Object data) {
        HashMap<String, JSONObject> products = (HashMap<String, JSONObject>) data;
        for (Product product : this.parent.productList.getProducts()) {
            String id = product.getId();
            JSONObject json = products.get(id);
            if (json != null) {
                try {
                    product.writeStoreProductData(json);
                } catch (JSONException e) {
                    // A product that fails to parse is logged and left as it was, but its JSON is
                    // still cached on the next line.
                    e.printStackTrace();
                }

                this.parent.shop.storeProductData.put(product.getId(), json);
            }
        }
        // Unless sPrioritizeGameLibProductList is set, products that the store map does not
        // contain are dropped before the list is reported.
        if (!PurchaseSettings.sPrioritizeGameLibProductList) {
            try {
                this.parent.productList.removeProductsNotDefinedInStore(products);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        this.parent.listener.onSuccess(parent.productList);

    }
}
