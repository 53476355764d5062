// Stand-in for Play Billing: which kind of purchases to list.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    private String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryPurchasesParams params = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        /**
         * Unset product type passes here; Play Billing rejects it.
         */
        public QueryPurchasesParams build() {
            return params;
        }
    }
}
