/*
 * Wraps a Play Billing BillingClient for one-time in-app products: it connects on construction,
 * loads product details for productIds once setup succeeds, and launches, acknowledges, consumes
 * and queries purchases. Each billing callback is handled here first and then forwarded to the
 * activity if it implements the matching listener interface. consumePurchase and queryPurchases
 * turn async calls into blocking ones with a CountDownLatch. Except getFormattedPrice, the public
 * calls do nothing or return false or an empty list until connected is set by a successful setup.
 */
package com.ixtafen.tattoo;

import app.menu.AppRateHelper;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 付费工具类。
 */
public class BillingManager implements PurchasesUpdatedListener,
        BillingClientStateListener, ProductDetailsResponseListener, PurchasesResponseListener {
    /**
     * Product IDs requested as INAPP products each time setup succeeds.
     */
    public static List<String> productIds = Arrays.asList(
            new String[]{
                    // 去广告
                    "remove_ad"
            });

    //For queryProductDetailsAsync
    protected List<ProductDetails> productDetails = Collections.emptyList();

    protected BillingClient billingClient;
    /**
     * True only while consumePurchase is waiting for its consume callback.
     */
    protected AtomicBoolean consuming = new AtomicBoolean();

    /**
     * Set by a successful setup and cleared on disconnect; gates most public calls.
     */
    private boolean connected;
    /**
     * When true, a successful setup also queries existing purchases, delivered to
     * onQueryPurchasesResponse.
     */
    private boolean queryPurchasesOnConnect;

    /**
     * Activity-side listeners; each stays null, and its callbacks are not forwarded, unless the
     * activity implements that interface.
     */
    private PurchasesUpdatedListener purchasesListener;
    private BillingClientStateListener stateListener;
    private ProductDetailsResponseListener productDetailsListener;
    private PurchasesResponseListener purchasesResponseListener;

    public BillingManager(Activity activity, boolean queryPurchasesOnConnect) {
        this.queryPurchasesOnConnect = queryPurchasesOnConnect;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(this);

        if (activity instanceof PurchasesUpdatedListener) {
            purchasesListener = (PurchasesUpdatedListener) activity;
        }
        if (activity instanceof BillingClientStateListener) {
            stateListener = (BillingClientStateListener) activity;
        }
        if (activity instanceof ProductDetailsResponseListener) {
            productDetailsListener = (ProductDetailsResponseListener) activity;
        }
        if (activity instanceof PurchasesResponseListener) {
            purchasesResponseListener = (PurchasesResponseListener) activity;
        }
    }

    /**
     * Records whether the consume returned OK and releases the waiting consumePurchase.
     */
    private static void onConsumed(AtomicBoolean consumed, CountDownLatch countDownLatch, BillingResult billingResult, String s) {
        consumed.set(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
        countDownLatch.countDown();
        AppRateHelper.logInfo("consume result " + billingResult.getResponseCode());
    }

    private static void onAcknowledged(BillingResult billingResult) {
    }

    /**
     * Keeps only PURCHASED entries, so pending ones are left out, then releases the waiting
     * queryPurchases.
     */
    private static void collectPurchased(List result, CountDownLatch countDownLatch, BillingResult billingResult, List list) {
        for (Purchase purchase : (List<Purchase>) list) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                result.add(purchase);
            }
        }
        countDownLatch.countDown();
    }

    public void acknowledgePurchase(Purchase purchase) {
        if (!connected) {
            return;
        }
        // Only purchased, not yet acknowledged purchases are acknowledged; the result goes to
        // onAcknowledged, which ignores it.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, BillingManager::onAcknowledged);
            }
        }
    }

    public boolean consumePurchase(Purchase purchase) {
        if (!connected) {
            return false;
        }

        // Set before the consume request and cleared only after the wait ends, so it spans the
        // whole round trip.
        consuming.set(true);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // The latch blocks this thread until the consume listener runs; if the wait is
        // interrupted, the result is whatever consumed holds then, false if the callback has not
        // run.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicBoolean consumed = new AtomicBoolean();
        ConsumeResponseListener listener = (billingResult, s) -> onConsumed(consumed, countDownLatch, billingResult, s);
        billingClient.consumeAsync(consumeParams, listener);

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        consuming.set(false);

        return consumed.get();
    }

    public String getFormattedPrice(String sku) {
        // Returns null when details are not loaded or no product matches; the price comes from the
        // one-time purchase offer, since products are requested as INAPP.
        if (!productDetails.isEmpty()) {
            for (int i = 0; i < productDetails.size(); i++) {
                final String productId = ((ProductDetails) productDetails.get(i)).getProductId();
                if (sku.equals(productId)) {
                    return ((ProductDetails) productDetails.get(i)).getOneTimePurchaseOfferDetails().getFormattedPrice();
                }
            }
        }
        return null;
    }

    public boolean launchPurchase(Activity activity, String sku) {
        if (!connected) {
            return false;
        }

        ProductDetails skuDetails = null;
        // Scans every entry, so with duplicate IDs the last match is used.
        for (int i = 0; i < productDetails.size(); i++) {
            final String productId = ((ProductDetails) productDetails.get(i)).getProductId();
            if (sku.equals(productId)) {
                skuDetails = (ProductDetails) productDetails.get(i);
            }
        }
        if (skuDetails == null) {
            return false;
        }

        List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
        list.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(skuDetails)
                .build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(list)
                .build();
        BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
        boolean success;
        // OK means the purchase screen was launched; the purchase outcome arrives later in
        // onPurchasesUpdated.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    public List<Purchase> queryPurchases() {
        if (!connected) {
            return Collections.emptyList();
        }
        // Filled by collectPurchased in the callback; the latch makes the list complete before it
        // is returned, unless the wait is interrupted.
        List<Purchase> result = new ArrayList<>();
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        billingClient.queryPurchasesAsync(
                params,
                (billingResult, list) -> collectPurchased(result, countDownLatch, billingResult, list)
        );
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Clears connected, so gated calls fail until a later successful setup; no reconnect is
        // attempted here.
        connected = false;
        if (stateListener != null) {
            stateListener.onBillingServiceDisconnected();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On success, details for every ID in productIds are requested, and purchases too if asked
        // in the constructor; both responses come back to this object's listener methods.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            connected = true;
            QueryProductDetailsParams.Builder qb = QueryProductDetailsParams.newBuilder();
            ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<>();
            for (int i = 0; i < productIds.size(); i++) {
                list.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId((String) productIds.get(i))
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
            qb.setProductList(list);
            billingClient.queryProductDetailsAsync(qb.build(), this);
            if (queryPurchasesOnConnect) {
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), this);
            }
        }
        // The activity hears of the setup result whether or not it succeeded.
        if (stateListener != null) {
            stateListener.onBillingSetupFinished(billingResult);
        }
        AppRateHelper.logInfo("onBillingSetupFinished " + billingResult.getResponseCode());
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List list) {
        // Replaces the cached details with the list as given; until the first response the field
        // is an empty list, so getFormattedPrice returns null and launchPurchase returns false.
        this.productDetails = list;
        if (productDetailsListener != null) {
            productDetailsListener.onProductDetailsResponse(billingResult, list);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        if (purchasesListener != null) {
            if (list == null || list.isEmpty()) { purchasesListener.onPurchasesUpdated(billingResult, list); } else {
                // Only the first purchase's state is checked. If it is pending, the whole list is
                // dropped. A null or empty list (a cancelled or failed flow) is passed on as is.
                if (((Purchase) list.get(0)).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    AppRateHelper.logInfo("pending purchase");
                } else {
                    purchasesListener.onPurchasesUpdated(billingResult, list);
                }
            }
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
        if (purchasesResponseListener != null) {
            // Only PURCHASED entries are forwarded; with no activity listener the response is
            // dropped.
            List purchases = new ArrayList<>();
            for (Purchase purchase : (List<Purchase>) list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchases.add(purchase);
                }
            }
            purchasesResponseListener.onQueryPurchasesResponse(billingResult, purchases);
        }
    }

}
