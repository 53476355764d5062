// Stand-in for Play Billing without a store app: lists the premium subscription, answers unpaid (only a test adds a purchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    /** The purchases of the (single) store account: empty unless a test adds one. */
    private static final List<Purchase> purchases = new CopyOnWriteArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: puts a purchase on the store account. */
    public static void addTestPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** For tests only: empties the store account. */
    public static void clearTestPurchases() {
        purchases.clear();
    }

    /** The products this store offers: the premium subscription with a yearly and a quarterly base plan. */
    private static List<ProductDetails> catalogue() {
        return Arrays.asList(new ProductDetails("subscription_v3_premium1_1year", ProductType.SUBS, Arrays.asList(
                new ProductDetails.SubscriptionOfferDetails("p1y", null, "subscription_v3_premium1_1year:p1y",
                        Arrays.asList(new ProductDetails.PricingPhase("€19.99", "P1Y"))),
                new ProductDetails.SubscriptionOfferDetails("p3m", null, "subscription_v3_premium1_1year:p3m",
                        Arrays.asList(new ProductDetails.PricingPhase("€6.99", "P3M"))))));
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always answers OK on the main thread, where Play Billing can report the store service as
        // unavailable or disconnected.
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            for (ProductDetails details : catalogue()) {
                if (details.getProductId().equals(product.getProductId()) && details.getProductType().equals(product.getProductType())) {
                    found.add(details);
                }
            }
        }
        handler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // The product type in params is never read, so every purchase on the account is listed;
        // Play Billing lists only purchases of the requested type.
        List<Purchase> list = new ArrayList<>(purchases);
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_UNAVAILABLE;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken() != null && purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledge();
                code = BillingResponseCode.OK;
            }
        }
        int result = code;
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(result)));
    }

    /** No store app takes the payment: the flow ends at once, without a purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
        if (listener != null) {
            handler.post(() -> listener.onPurchasesUpdated(result, null));
        }
        // Play Billing's Builder.build() throws when no listener is set or pending purchases are
        // not enabled; this stub ignores enablePendingPurchases and builds without a listener.
        return result;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
