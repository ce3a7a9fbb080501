// Stand-in for Google Play Billing's ProductDetailsResponseListener: answer of BillingClient.queryProductDetailsAsync.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
