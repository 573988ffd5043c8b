// Play Billing stand-in (com.android.billingclient.api): the called members only, over the in-process PlayStore.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
