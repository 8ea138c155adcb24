/*
 * Parses the answer's entry.products array into Product objects that wrap the very same
 * JSONObjects, so writing store data into a Product also changes the response JSON. Filtering
 * rebuilds both the entry's array and the Product array in their original order, keeping the two
 * in step.
 */
package net.talveren.gamelib.payment.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The products of the entry's "products" array; they share their JSON with the entry.
 */
public class ProductList extends PaymentResponse {
    public Product[] mProducts;

    /**
     * @hide
     */
    public ProductList(String response) throws JSONException {
        super(response);
        // A missing or non-object entry, or a missing products array, throws JSONException and the
        // whole list fails.
        JSONArray products = getEntry().getJSONArray("products");
        mProducts = new Product[products.length()];
        for (int i = 0; i < mProducts.length; i++) {
            mProducts[i] = new Product(products.getJSONObject(i));
        }
    }

    public Product[] getProducts() {
        return mProducts;
    }

    /**
     * Keeps only the products whose id the store's map holds.
     */
    public void removeProductsNotDefinedInStore(Map<String, JSONObject> storeProducts) throws JSONException {
        JSONArray kept = new JSONArray();
        List<Product> products = new ArrayList<Product>();
        for (Product product : mProducts) {
            if (storeProducts.containsKey(product.getId())) {
                kept.put(product.getJson());
                products.add(product);
            }
        }
        // Replacing the entry's array makes getJson and toString show only the kept products.
        getEntry().put("products", kept);
        mProducts = products.toArray(new Product[0]);
    }
}
