/* Stand-in for Play Billing (not served on the registries): called members only. */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    List<Product> mProducts;

    public static QueryProductDetailsParams newBuilder() {
        return new QueryProductDetailsParams();
    }

    public QueryProductDetailsParams setProductList(List<Product> products) {
        mProducts = products;
        return this;
    }

    /**
     * Checks nothing here, while Play Billing rejects a missing or empty product list.
     */
    public QueryProductDetailsParams build() {
        return this;
    }

    public static class Product {
        String mId;
        String mType;

        public static Product newBuilder() {
            return new Product();
        }

        public Product setProductId(String id) {
            mId = id;
            return this;
        }

        public Product setProductType(String type) {
            mType = type;
            return this;
        }

        public Product build() {
            return this;
        }
    }
}
