// Play Billing stand-in (com.android.billingclient.api): the called members only, over the in-process PlayStore.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, java.util.List<ProductDetails> productDetails);
}
