// Play Billing stand-in (com.android.billingclient.api): the called members only, over the in-process PlayStore.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
