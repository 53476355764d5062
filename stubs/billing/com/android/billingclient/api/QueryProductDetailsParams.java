// Stand-in for Play Billing: which products to look up.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    private List<Product> productList;

    public static Builder newBuilder() {
        return new Builder();
    }

    List<Product> getProductList() {
        return productList;
    }

    public static class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            params.productList = productList;
            return this;
        }

        public QueryProductDetailsParams build() {
            // No check here for a set list of one product type, unlike Play Billing.
            return params;
        }
    }

    public static class Product {
        private String productId;
        private String productType;

        public static Builder newBuilder() {
            return new Builder();
        }

        String getProductId() {
            return productId;
        }

        String getProductType() {
            return productType;
        }

        public static class Builder {
            private final Product product = new Product();

            public Builder setProductId(String productId) {
                product.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                product.productType = productType;
                return this;
            }

            /**
             * Id and type may stay unset here; Play Billing throws.
             */
            public Product build() {
                return product;
            }
        }
    }
}
