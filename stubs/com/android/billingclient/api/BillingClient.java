// Stand-in for Google Play Billing's BillingClient: no store behind it. It connects at once, lists every
// asked product with a fixed price text, and never finds or completes a purchase. Only test code can make a
// purchase appear, through setTestPurchasedProduct(String). Callbacks are posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    /** The price text every listed product answers with. */
    static final String PRICE_TEXT = "$1.99";

    private static final Object LOCK = new Object();
    private static String testPurchasedProduct;
    private static final Set<String> acknowledgedTokens = new HashSet<>();

    /**
     * TESTS ONLY. Null (the default) means nothing is ever bought. A product id makes that product
     * bought (type INAPP): queryPurchasesAsync answers a PURCHASED purchase of it, and launchBillingFlow for it
     * leads to onPurchasesUpdated(OK, [purchase]). The purchase starts unacknowledged until the app calls
     * acknowledgePurchase. Each call also forgets earlier acknowledgements.
     */
    public static void setTestPurchasedProduct(String productId) {
        synchronized (LOCK) {
            testPurchasedProduct = productId;
            acknowledgedTokens.clear();
        }
    }

    private static Purchase currentTestPurchase() {
        synchronized (LOCK) {
            if (testPurchasedProduct == null) return null;
            String token = "test-purchase-token-" + testPurchasedProduct;
            return new Purchase(testPurchasedProduct, token, Purchase.PurchaseState.PURCHASED,
                    acknowledgedTokens.contains(token));
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds even with no listener or without enablePendingPurchases, unlike Play Billing,
         * whose build throws in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Connects at once and posts OK to the main looper with no service to reach, so
     * onBillingServiceDisconnected is never called.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        String asked = params.getProductId();
        Purchase bought = currentTestPurchase();
        // No purchase screen is shown: only the product set by setTestPurchasedProduct completes
        // with OK, and any other product reports USER_CANCELED, as if the user had closed the
        // flow.
        if (bought != null && asked != null && bought.getProducts().contains(asked)) {
            List<Purchase> list = new ArrayList<>();
            list.add(bought);
            post(() -> {
                if (listener != null) listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list);
            });
        } else {
            post(() -> {
                if (listener != null) listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            });
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!connected) {
            post(() -> responseListener.onQueryPurchasesResponse(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), Collections.emptyList()));
            return;
        }
        List<Purchase> list = new ArrayList<>();
        Purchase bought = currentTestPurchase();
        if (bought != null && ProductType.INAPP.equals(params.getProductType())) list.add(bought);
        post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!connected) {
            post(() -> responseListener.onProductDetailsResponse(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), new QueryProductDetailsResult(new ArrayList<>())));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        // Every asked id gets details with PRICE_TEXT, whatever its type, where Play Billing lists
        // only products the store has.
        for (QueryProductDetailsParams.Product p : params.getProductList()) {
            details.add(new ProductDetails(p.getProductId(), p.getProductType(), PRICE_TEXT));
        }
        post(() -> responseListener.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(details)));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code;
        if (!connected) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            Purchase bought = currentTestPurchase();
            if (bought != null && bought.getPurchaseToken().equals(params.getPurchaseToken())) {
                synchronized (LOCK) {
                    acknowledgedTokens.add(params.getPurchaseToken());
                }
                code = BillingResponseCode.OK;
            } else {
                code = BillingResponseCode.ITEM_NOT_OWNED;
            }
        }
        final int answer = code;
        post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(answer)));
    }
}
