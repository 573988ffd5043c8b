// Play Billing stand-in: the in-process store behind BillingClient. It sells "remove_ad" and answers unpaid: no purchase and no owned product until a test approves or grants one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int approvals;
    private static int orders;

    static {
        // the store's catalogue: the app's one-time product
        products.put("remove_ad", new ProductDetails("remove_ad", "$1.99", 1990000, "USD"));
    }

    private PlayStore() {
    }

    /** Test hook: the next purchase flow ends paid instead of cancelled. */
    public static synchronized void approveNextPurchase() {
        approvals++;
    }

    /** Test hook: the user already owns this product (as after a purchase on another install). */
    public static synchronized Purchase grant(String productId) {
        Purchase purchase = new Purchase(productId, "GPA.0000-" + (++orders), UUID.randomUUID().toString(), System.currentTimeMillis());
        owned.add(purchase);
        return purchase;
    }

    public static synchronized void reset() {
        owned.clear();
        approvals = 0;
    }

    static synchronized ProductDetails details(String productId) {
        return products.get(productId);
    }

    static synchronized List<ProductDetails> details(List<QueryProductDetailsParams.Product> wanted) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : wanted) {
            if (products.containsKey(p.productId)) {
                found.add(products.get(p.productId));
            }
        }
        return found;
    }

    static synchronized List<Purchase> owned() {
        return new ArrayList<>(owned);
    }

    static synchronized boolean owns(String productId) {
        for (Purchase p : owned) {
            if (p.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the real store, no payment step exists: each approveNextPurchase lets exactly one
     * buy() succeed, and with none buy() returns null, which the client reports as cancelled.
     */
    static synchronized Purchase buy(String productId) {
        if (approvals == 0) {
            return null;
        }
        approvals--;
        return grant(productId);
    }

    static synchronized boolean acknowledge(String token) {
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(token)) {
                p.acknowledged = true;
                return true;
            }
        }
        return false;
    }

    static synchronized boolean consume(String token) {
        return owned.removeIf(p -> p.getPurchaseToken().equals(token));
    }
}
