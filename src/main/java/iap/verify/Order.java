/*
 * Public mutable fields hold one purchase and the server's answer, and the getters expose them to
 * the order store; several getters read a field under a different name, noted below. Only
 * createTime is fixed, taken from the clock when the object is built.
 */
package iap.verify;

import android.text.TextUtils;

/**
 * One purchase sent for verification, with the server's answer. The getters are the names the
 * order store writes under.
 */
public class Order {
    public String orderId;
    public String packageName;
    public String purchaseToken;
    public String productId;
    public String skuType;
    public String extraInfo;
    public String expandInfo;
    public String price;
    public String priceCurrencyCode;
    public String localTime;
    public String mmpCondition;
    public String requestToken;
    public long purchaseTime;
    public long priceAmountMicros;
    public long startTimeMillis;
    public long expiryTimeMillis;
    public long serverTimeMillis;
    public long updateTime;
    public int purchaseCode;
    public int purchaseType;
    public int consumptionState;
    public int subPaymentState;
    public int responseState;
    /** -1 until the server gives a result. */
    public int purchaseState = -1;
    public boolean autoRenewing;

    /**
     * Wall-clock milliseconds at construction, so it tells when this object was made, not when the
     * purchase happened.
     */
    private final long createTime = System.currentTimeMillis();

    /** The key the order is stored under: its order id, or its purchase token when it has none. */
    public String getOrderKey() {
        // TextUtils.isEmpty treats null and "" alike: orderId "" with purchaseToken "tok" gives
        // "tok", and with both null the key is null, which callers must expect.
        return TextUtils.isEmpty(orderId) ? purchaseToken : orderId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getProductId() {
        return productId;
    }

    public String getSkuType() {
        return skuType;
    }

    /**
     * The notes entry is filled from expandInfo.
     */
    public String getNotes() {
        return expandInfo;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getLocalTime() {
        return localTime;
    }

    public String getMmpCondition() {
        return mmpCondition;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getExpiryTimeMillis() {
        return expiryTimeMillis;
    }

    public long getServerTimeMillis() {
        return serverTimeMillis;
    }

    /**
     * The result time is read from updateTime.
     */
    public long getResultTime() {
        return updateTime;
    }

    /**
     * The billing response is read from purchaseCode.
     */
    public int getBillingResponse() {
        return purchaseCode;
    }

    public int getPurchaseType() {
        return purchaseType;
    }

    public int getConsumptionState() {
        return consumptionState;
    }

    public int getSubPaymentState() {
        return subPaymentState;
    }

    /**
     * getState reads responseState, a value separate from purchaseState below.
     */
    public int getState() {
        return responseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean getAutoRenewing() {
        return autoRenewing;
    }
}
