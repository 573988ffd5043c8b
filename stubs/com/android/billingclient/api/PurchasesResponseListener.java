// Play Billing stand-in (com.android.billingclient.api): the called members only, over the in-process PlayStore.
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
