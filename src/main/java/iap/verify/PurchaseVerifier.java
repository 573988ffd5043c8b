/*
 * Sends purchases to a verification server and tracks each pending order until the server gives a
 * final answer. verifyPurchase builds an Order, keeps it in the in-memory orders map keyed by
 * purchase token, and submitOrder posts a signed JSON body. Each response goes to
 * updateOrderState, which finishes the order and tells the listener, or, while the server answers
 * 100, schedules checkOrders to poll the result endpoint through requestOrderResult every 3
 * seconds until the verify window closes. Separately, init starts a Timer that every 5 seconds
 * takes the oldest failed order from the OrderDatabase and resubmits it, using the static idle
 * flag so only one resubmission runs at a time.
 */
package iap.verify;

import android.content.Context;
import android.text.TextUtils;

import com.yifants.sdk.purchase.GIAPConfig;

import billing.orderdb.AppInfo;
import billing.orderdb.OrderDatabase;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import util.AdIdUtil;
import crypto.SignUtil;
import http.HttpCall;
import http.HttpCallback;
import http.HttpClient;
import http.HttpResponse;
import util.EasPropertiesHelper;
import util.Logger;
import util.TaskExecutor;

import org.json.JSONObject;

/**
 * The constructor is private and the one instance comes from getInstance, so every caller shares
 * the same orders map, listener, timer and flags.
 */
public class PurchaseVerifier {

    private static final PurchaseVerifier instance = new PurchaseVerifier();
    /**
     * Writes localTime in verifyPurchase and parses it back in isWithinVerifyWindow, so both steps
     * rely on this one pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");

    /**
     * Only orders whose purchaseCode equals this value are polled by checkOrders or updated by
     * updateOrderState. verifyStoredPurchase uses it as the billing code, so resubmitted orders
     * always pass that check.
     */
    public static int responseCode;

    /**
     * Holds one listener for the whole verifier; trySendUnverified replaces it with its own, so
     * later callbacks for any order go there.
     */
    private VerifyListener mVerifyPurchaseListener = null;
    /**
     * Raw map from purchase token to Order; created in verifyPurchase, and an entry is removed
     * once its order reaches a final or failed state.
     */
    private ConcurrentHashMap orders = null;
    /**
     * Set only by init; updateOrderState writes finished verify states through it and
     * trySendUnverified reads failed orders from it.
     */
    OrderDatabase orderStore = null;

    /**
     * Non-null while the retry timer runs; trySendUnverified cancels it and sets it to null when
     * no failed order is left, so schedulePolling can start a new one.
     */
    private Timer timer = null;
    /**
     * Stops startCheckOrder from stacking several delayed checks; it is cleared at the end of
     * checkOrders.
     */
    private boolean checkScheduled = false;

    private PurchaseVerifier() {

    }

    /**
     * Runs 3 seconds after startCheckOrder and asks the result endpoint about every order still
     * pending. A result request that again answers 100 calls startCheckOrder through
     * updateOrderState, which forms the polling loop.
     */
    private void checkOrders(){
        log( "[checkOrder] ");
        if (orders == null) {
            log("[checkOrder] orders == null");
            return;
        }
        // The ConcurrentHashMap entry iterator does not throw if network callbacks remove orders
        // during this loop.
        Set keys = orders.entrySet();
        Iterator<Map.Entry<String, Order>> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            Order current = (Order) orders.get(key);
            // Only orders with the shared billing code that are still at server state 100 are
            // polled; others are left as they are.
            if(current.purchaseCode == responseCode){
                if(current.responseState == 100){
                    log( "[checkOrder] -> signResult - orderId: " + current.orderId);
                    requestOrderResult(current);
                }
            }
        }
        // Clearing the flag after the loop lets the next 100 response schedule another pass.
        checkScheduled = false;
    }

    private void log(String msg){
        Logger.log("SDK_Vendor_VerifyTryHelper", msg);
    }

    /**
     * Applies one server answer to the pending order. State 200 means verified (purchaseState 0 is
     * success, anything else failure), 100 means still pending, 500 is a server error, and any
     * other code is another error. onVerifyFinish fires for success, timeout and 500;
     * onVerifyStateChanged fires with the state for the rest. A pending order inside its window
     * returns early without a callback.
     */
    private void updateOrderState(String purchaseToken, int responseState, int purchaseState, String requestToken) {
        log( "[updateOrderState] purchaseToken: " + purchaseToken + "; responseState: " + responseState + "; purchaseState: " + purchaseState);

        if (orders == null) {
            log("[updateOrderState] orders == null");
            return;
        }
        boolean tryOnVerifyFinish = false;
        Order current = (Order) orders.get(purchaseToken);
        if(current.purchaseCode == responseCode){
            if(purchaseToken.equals(current.purchaseToken)){
                current.requestToken = requestToken;
                current.responseState = responseState;
                // A purchaseState of -1 means no decision yet. Only the first decision is kept, so
                // a later answer cannot overwrite it.
                boolean hasNotChecked = current.purchaseState == -1;
                if (hasNotChecked) {
                    current.purchaseState = purchaseState;
                }
                current.updateTime = System.currentTimeMillis();

                // Only non-pending states are persisted. Store errors are caught so the listener
                // still hears the outcome.
                if(current.responseState != 100){
                    try {
                        boolean updated = orderStore.updateVerifyStatus(current.getOrderKey(), current);
                        if (updated) {
                            log("[updateOrderState] 验证完成，更新验证状态成功 state：" + responseState + " purchaseState:" + purchaseState);
                        } else {
                            log("[updateOrderState] 验证完成，更新验证状态失败 state：" + responseState + " purchaseState:" + purchaseState);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    log("[updateOrderState] 验证中 state" + responseState + " purchaseState:" + purchaseState + " orderId:" + current.orderId + current.orderId);
                }

                // A decision already recorded by an earlier answer returns here, so the same order
                // is not reported twice.
                if (current.responseState == 200) {
                    // Example: a 200 whose data has no purchaseState object keeps purchaseState at
                    // -1, so it is removed and reported through onVerifyStateChanged(200) rather
                    // than as a success.
                    if (hasNotChecked) {
                        orders.remove(current.purchaseToken);
                        if(purchaseState == 0){
                            tryOnVerifyFinish = true;
                            log("[updateOrderState] onVerifyFinish移除当前订单对象 - 验证成功，结果成功：" + current.responseState + " orderid:" + current.orderId);
                            log("[updateOrderState] onVerifyFinish - " + current.orderId);
                        }else{
                            log("[updateOrderState] onVerifyError移除当前订单对象 - 验证成功，结果失败" + current.responseState + " orderid:" + current.orderId);
                            log("[updateOrderState] onVerifyError - " + current.orderId);
                        }
                    } else {
                        log("[updateOrderState] hasNotChecked: " + hasNotChecked + " or mVerifyPurchaseListener == null");
                        return;
                    }
                } else if (current.responseState == 100) {
                    // True while the elapsed time since localTime, plus the 3000 ms poll delay,
                    // still fits in the configured maximum.
                    boolean isNotMax = isWithinVerifyWindow(current);
                    log("[updateOrderState] hasNotChecked: " + hasNotChecked + "; maxVerifyTime= " + GIAPConfig.getMaxVerifyTime() + "; isNotMax= " + isNotMax);
                    if (hasNotChecked) {
                        // Schedules another result poll instead of reporting, so the listener sees
                        // nothing until the order ends.
                        if (isNotMax) {
                            //查适自己的验证结果
                            startCheckOrder();
                            return;
                        } else {
                            log("[updateOrderState] verify purchase time out, finish verify action!");
                            // The timeout is reported as a finished but failed purchase. These
                            // values are not persisted, because the store write above ran while
                            // the state was still 100.
                            current.responseState = 200;//将状态设置为验证完成
                            current.purchaseState = 2;//交易失败
                            if (GIAPConfig.INAPP.equals(current.skuType) && GIAPConfig.canAutoConsume()) {
                                current.consumptionState = 1;
                            }
                            orders.remove(current.purchaseToken);
                            tryOnVerifyFinish = true;
                            log("[updateOrderState] onVerifyError移除当前订单对象 - 超时时伪验证" + current.responseState + " orderid:" + current.orderId);
                        }
                    } else {
                        return;
                    }
                }else if(current.responseState == 500){
                    orders.remove(current.purchaseToken);
                    tryOnVerifyFinish = true;
                    log("[updateOrderState] onVerifyError移除当前订单对象 - 验证失败，服务器错误" + current.responseState + " orderid:" + current.orderId);
                }else{
                    orders.remove(current.purchaseToken);
                    log("[updateOrderState] onVerifyError移除当前订单对象 - 验证失败，服务器其他错误" + current.responseState + " orderid:" + current.orderId);
                }

                // With no listener the map removals above still take effect; only the callback is
                // skipped.
                if (mVerifyPurchaseListener == null) {
                    return;
                }

                if(tryOnVerifyFinish){
                    mVerifyPurchaseListener.onVerifyFinish(current);
                }else{
                    mVerifyPurchaseListener.onVerifyStateChanged(current.responseState, current);
                }
            }
        }
    }

    /**
     * Parses the submit time written by verifyPurchase. With a 60000 ms maximum, 56000 ms elapsed
     * gives 59000 <= 60000 (keep polling), while 58000 ms gives 61000 (time out). A localTime that
     * fails to parse is always treated as inside the window.
     */
    private boolean isWithinVerifyWindow(Order order) {
        try {
            Date verifyStartTime = dateFormat.parse(order.localTime);
            long now = System.currentTimeMillis();
            long diff = now - verifyStartTime.getTime();
            //3000是延迟
            return diff + 3000 <= GIAPConfig.getMaxVerifyTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return true;
    }

    //-------------------START: 单例--------------------

    public static PurchaseVerifier getInstance() {
        return instance;
    }
    //-------------------END: 单例--------------------

    private Context context;

    /**
     * Builds the verify request from the order and device fields in AppInfo, signs the whole JSON
     * with SignUtil.sign and posts only {"sign": ...}. The reply is decoded with SignUtil.decode
     * and sent to updateOrderState. A failure while building the request is only printed, and the
     * order stays in the map with nothing sent.
     */
    private void submitOrder(final Order order) {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("orderId", order.orderId);
            jsonRequest.put("packageName", order.packageName);
            jsonRequest.put("purchaseTime", order.purchaseTime);
            jsonRequest.put("purchaseToken", order.purchaseToken);
            // The server expects the product under a different key for one-time products and for
            // subscriptions.
            String productKey = GIAPConfig.INAPP.equals(order.skuType) ? "productId" : "subscriptionId";
            jsonRequest.put(productKey, order.productId);
            jsonRequest.put("billingResponse", order.purchaseCode);
            jsonRequest.put("localTime", order.localTime);
            // Holds at most 50 characters, because verifyPurchase truncates it.
            jsonRequest.put("expandInfo", order.expandInfo);//扩展字段
            jsonRequest.put("appVersion", AppInfo.appVersion);
            jsonRequest.put("sdkVersion", GIAPConfig.getVersion());
            jsonRequest.put("price", order.price);
            jsonRequest.put("priceAmountMicros", order.priceAmountMicros);
            jsonRequest.put("priceCurrencyCode", order.priceCurrencyCode);
            jsonRequest.put("mmpCondition", order.mmpCondition);

                // If reading these properties fails, the request is sent without the easProperties
                // key.
                try{
                    JSONObject per = EasPropertiesHelper.getProperties(this.context);
                    jsonRequest.put("easProperties", per.toString());
                }catch (Exception e){
                    e.printStackTrace();
                }

            jsonRequest.put("platform", AppInfo.platform);
            jsonRequest.put("gaid", AppInfo.gaid);
            jsonRequest.put("appsflyerId", AppInfo.appsflyerId);

            // When enabled, the stored adjust id is refreshed before use; if no new id exists, the
            // previous AppInfo value is sent.
            if(GIAPConfig.isCheckAdjustId()){
                //这里获取最新的一次adjust的id
                if(!AdIdUtil.isAdjustIdEmpty()){
                    AppInfo.adjustId = AdIdUtil.getAdjustId();
                }
            }
            jsonRequest.put("adjustId", AppInfo.adjustId);

            jsonRequest.put("fineboostId", "");
            jsonRequest.put("osv", AppInfo.osv);
            jsonRequest.put("model", AppInfo.model);
            jsonRequest.put("language", AppInfo.language);
            jsonRequest.put("country", AppInfo.country);

            String content = jsonRequest.toString();
            log( "--- send request: " + content);
            // The server receives the payload only through this signature string, so every field
            // must be added before this line.
            String sign = SignUtil.sign(content);
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("sign", sign);
            String jsonPost = jsonParam.toString();

            // Subscriptions go to a separate submit endpoint; everything else uses the purchase
            // endpoint.
            String requestUrl = "https://iap-server.example/iap/purchase/google/submit";
            if(GIAPConfig.SUBS.equals(order.skuType)) {
                requestUrl = "https://iap-server.example/iap/subscribe/google/submit";
            }
            log("[send] requestUrl==>" + requestUrl);
            HttpClient.post(requestUrl, jsonPost, new HttpCallback(){
                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        byte[] responseBody = response.body;
                        String respContent = new String(responseBody, "utf-8");
                        respContent = SignUtil.decode(respContent);
                        log("[send] respContent==>" + respContent);
                        JSONObject object = new JSONObject(respContent);
                        // This local value hides the static responseCode field inside the
                        // callback.
                        int responseCode = object.optInt("code");

                        String orderId = order.orderId;
                        String purchaseToken = order.purchaseToken;
                        String requestToken = order.getRequestToken();
                        // Stays -1 unless a 200 reply carries data, so updateOrderState treats the
                        // decision as not made.
                        int purchaseState = -1;

                        if (responseCode == 200) {
                            JSONObject dataObj = object.optJSONObject("data");
                            if (dataObj != null) {
                                orderId = dataObj.optString("orderId", orderId);
                                purchaseToken = dataObj.optString("purchaseToken", purchaseToken);
                                // optInt gives 0 when the key is missing, which updateOrderState
                                // counts as a successful purchase.
                                purchaseState = dataObj.optInt("purchaseState");

                                // A missing purchaseType is stored as 2.
                                int purchaseType = dataObj.optInt("purchaseType", 2);
                                order.purchaseType = purchaseType;
                                if (GIAPConfig.INAPP.equals(order.skuType)) {
                                    boolean autoConsume = GIAPConfig.canAutoConsume();
                                    // A missing consumptionState falls back to the auto-consume
                                    // setting: 1 when allowed, otherwise 0.
                                    int consumptionState = dataObj.optInt("consumptionState", autoConsume ? 1 : 0);
                                    order.consumptionState = consumptionState;
                                } else {
                                    // Missing subscription fields become 0 or false through the
                                    // opt defaults.
                                    long startTimeMillis = dataObj.optLong("startTimeMillis");
                                    long expiryTimeMillis = dataObj.optLong("expiryTimeMillis");
                                    long serverTimeMillis = dataObj.optLong("serverTimeMillis");
                                    boolean autoRenewing = dataObj.optBoolean("autoRenewing");
                                    order.startTimeMillis = startTimeMillis;
                                    order.expiryTimeMillis = expiryTimeMillis;
                                    order.serverTimeMillis = serverTimeMillis;
                                    order.autoRenewing = autoRenewing;
                                }
                            }
                        } else if (responseCode == 100) {
                            // A 100 reply carries the request token in data, and
                            // requestOrderResult later needs it. An empty value keeps the token
                            // the order already has.
                            requestToken = object.optString("data");
                            if (requestToken != null && !TextUtils.isEmpty(requestToken)) {
                                order.setRequestToken(requestToken);
                                log("VERIFY requestToken order 地址：" + order.hashCode() + " requestToken:" + requestToken);
                            }
                        } else {
                            String msg = object.optString("msg");
                            log("[onResponse] code==>" + responseCode + " , msg==>" + msg + ", next will check order again with google");
                        }

                        // purchaseToken may now be the server's value, and it is the key used to
                        // find the order in the map.
                        updateOrderState(purchaseToken, responseCode, purchaseState, requestToken);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A reply that cannot be decoded or parsed ends verification for this
                        // order with local state 203.
                        orders.remove(order.purchaseToken);
                        log("订单结果处理异常 移除验证订单 orderid:" + order.orderId + " " + e.getMessage());
                        if (mVerifyPurchaseListener == null) {
                            return;
                        }
                        mVerifyPurchaseListener.onVerifyStateChanged(203, order);
                    }
                }
                @Override
                public void onFailure(HttpCall call, IOException e) {
                    e.printStackTrace();
                    log( "[onFailure]: " + e.getMessage());
                    // A network failure also ends verification, with local state 204; there is no
                    // retry here beyond the timer path.
                    orders.remove(order.purchaseToken);
                    log( "提交订单失败 移除验证订单 orderid:" + order.orderId);
                    if(mVerifyPurchaseListener != null) {
                        mVerifyPurchaseListener.onVerifyStateChanged(204, order);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one delayed check is pending at a time. The 3000 ms delay matches the margin used in
     * isWithinVerifyWindow.
     */
    private void startCheckOrder() {
        if(checkScheduled) {
            log("[startCheckOrder] onCheckingOrder is true, return");
            return;
        }
        checkScheduled = true;
        log( "[startCheckOrder]");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                log( "[scheduleTask] to checkOrder -->");
                checkOrders();
            }
        };
        TaskExecutor.getInstance().schedule(task, 3000);
    }

    /**
     * Polls the result endpoint for an order the server left at 100. It sends the submit fields
     * plus the request token from the earlier 100 reply and handles the answer just as submitOrder
     * does.
     */
    private void requestOrderResult(final Order order) {
        if(order == null){
            return;
        }
        String sentRequestToken = order.getRequestToken();
        log("signResult requestToken order 地址：" + order.hashCode() + " requestToken:" + sentRequestToken);
        // Without a request token the server cannot be polled, so the order is dropped and
        // reported with local state 305.
        if(sentRequestToken == null){
            orders.remove(order.purchaseToken);
            log("获取验证结果失败 requestToken is null 移除验证订单 orderid:" + order.orderId);
            log("[signResult] - requestToken is null");
            if (mVerifyPurchaseListener == null) {
                return;
            }
            mVerifyPurchaseListener.onVerifyStateChanged(305, order);
            return;
        }
        try {
            JSONObject jsonRequest = new JSONObject();
            // The token from the pending reply ties this poll to the earlier submit.
            jsonRequest.put("requestToken", sentRequestToken);
            jsonRequest.put("orderId", order.orderId);
            jsonRequest.put("packageName", order.packageName);
            jsonRequest.put("purchaseTime", order.purchaseTime);
            jsonRequest.put("purchaseToken", order.purchaseToken);
            String productKey = GIAPConfig.INAPP.equals(order.skuType) ? "productId" : "subscriptionId";
            jsonRequest.put(productKey, order.productId);
            jsonRequest.put("billingResponse", order.purchaseCode);
            jsonRequest.put("localTime", order.localTime);
            jsonRequest.put("expandInfo", order.expandInfo);//扩展字段
            jsonRequest.put("appVersion", AppInfo.appVersion);
            jsonRequest.put("sdkVersion", GIAPConfig.getVersion());
            jsonRequest.put("price", order.price);
            jsonRequest.put("priceAmountMicros", order.priceAmountMicros);
            jsonRequest.put("priceCurrencyCode", order.priceCurrencyCode);
            jsonRequest.put("platform", AppInfo.platform);
            jsonRequest.put("gaid", AppInfo.gaid);
            jsonRequest.put("appsflyerId", AppInfo.appsflyerId);

            if(GIAPConfig.isCheckAdjustId()){
                //这里获取最新的一次adjust的id
                if(!AdIdUtil.isAdjustIdEmpty()){
                    AppInfo.adjustId = AdIdUtil.getAdjustId();
                }
            }
            jsonRequest.put("adjustId", AppInfo.adjustId);

            jsonRequest.put("fineboostId", "");
            jsonRequest.put("osv", AppInfo.osv);
            jsonRequest.put("model", AppInfo.model);
            jsonRequest.put("language", AppInfo.language);
            jsonRequest.put("country", AppInfo.country);

            jsonRequest.put("mmpCondition", order.mmpCondition);
            try{
                    JSONObject per = EasPropertiesHelper.getProperties(this.context);
                    jsonRequest.put("easProperties", per.toString());
                }catch (Exception e){
                    e.printStackTrace();
                }

            String content = jsonRequest.toString();
            log("--- [signResult] request: " + content);
            String sign = SignUtil.sign(content);
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("sign", sign);
            String jsonPost = jsonParam.toString();

            // Result endpoints are split by product type, like the submit endpoints.
            String requestUrl = "https://iap-server.example/iap/purchase/google/result";
            if(GIAPConfig.SUBS.equals(order.skuType)) {
                requestUrl = "https://iap-server.example/iap/subscribe/google/result";
            }
            log("[signResult] requestUrl==>" + requestUrl);
            HttpClient.post(requestUrl, jsonPost, new HttpCallback(){

                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        byte[] respBytes = response.body;
                        String respContent = new String(respBytes, "utf-8");
                        respContent = SignUtil.decode(respContent);
                        log("[signResult] respContent==>" + respContent);
                        JSONObject object = new JSONObject(respContent);
                        int responseCode = object.optInt("code");

                        String orderId = order.orderId;
                        // Read again from the order, so a token updated since the request was sent
                        // is the one passed on.
                        String requestToken = order.getRequestToken();
                        String purchaseToken = order.purchaseToken;
                        int purchaseState = -1;

                        if (responseCode == 200) {
                            JSONObject dataObj = object.optJSONObject("data");
                            if (dataObj != null) {
                                orderId = dataObj.optString("orderId", orderId);
                                purchaseToken = dataObj.optString("purchaseToken", purchaseToken);
                                purchaseState = dataObj.optInt("purchaseState");

                                int purchaseType = dataObj.optInt("purchaseType", 2);
                                order.purchaseType = purchaseType;
                                if (GIAPConfig.INAPP.equals(order.skuType)) {
                                    boolean autoConsume = GIAPConfig.canAutoConsume();
                                    int consumptionState = dataObj.optInt("consumptionState", autoConsume ? 1 : 0);
                                    order.consumptionState = consumptionState;
                                } else {
                                    long startTimeMillis = dataObj.optLong("startTimeMillis");
                                    long expiryTimeMillis = dataObj.optLong("expiryTimeMillis");
                                    long serverTimeMillis = dataObj.optLong("serverTimeMillis");
                                    boolean autoRenewing = dataObj.optBoolean("autoRenewing");
                                    order.startTimeMillis = startTimeMillis;
                                    order.expiryTimeMillis = expiryTimeMillis;
                                    order.serverTimeMillis = serverTimeMillis;
                                    order.autoRenewing = autoRenewing;
                                }
                            }
                        } else if (responseCode == 100) {
                            requestToken = object.optString("data");
                            if (requestToken != null && !TextUtils.isEmpty(requestToken)) {
                                order.setRequestToken(requestToken);
                                log("VERIFY signResult  requestToken order 地址：" + order.hashCode() + " requestToken:" + sentRequestToken);
                            }
                        } else {
                            String msg = object.optString("msg");
                            log("[onResponse] code==>" + responseCode + " , msg==>" + msg + ", next will check order again with google");
                        }

                        // A further 100 here makes updateOrderState call startCheckOrder again,
                        // which keeps the polling loop going.
                        updateOrderState(purchaseToken, responseCode, purchaseState, requestToken);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse failures stop polling for this order and report 203.
                        orders.remove(order.purchaseToken);
                        log( "订单结果处理异常 移除验证订单 orderid:" + order.orderId + " " + e.getMessage());
                        if (mVerifyPurchaseListener == null) {
                            return;
                        }
                        mVerifyPurchaseListener.onVerifyStateChanged(203, order);
                    }
                }

                @Override
                public void onFailure(HttpCall call, IOException e) {
                    e.printStackTrace();
                    log( "[onFailure]: " + e.getMessage());
                    // A network failure during polling drops the order and reports 204.
                    orders.remove(order.purchaseToken);
                    log( "订单结果获取失败 移除验证订单 orderid:" + order.orderId);
                    if(mVerifyPurchaseListener != null) {
                        mVerifyPurchaseListener.onVerifyStateChanged(204, order);
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False while a resubmitted order is waiting for an answer. The listener installed by
     * trySendUnverified resets it, and so do the empty-store and error paths.
     */
    private static volatile boolean idle = true;

    /**
     * Runs on the timer thread every 5 seconds and resubmits one failed order per tick. While idle
     * is false the tick does nothing, so an order that stays at 100 holds off later resubmissions
     * until its final callback.
     */
    private void trySendUnverified() {
        if (!idle) {
            return;
        }
        idle = false;

        try {
            JSONObject order = orderStore.getOldestFailedOrder();
            // With no failed order left, the timer is stopped and cleared, so schedulePolling can
            // start a new one later.
            if (order == null) {
                log( "tryVerifySend 未查到未验证的订单");
                timer.cancel();
                timer = null;

                idle = true;

                return;
            }

            // Each stored record keeps the purchase details as a JSON string under __purchase.
            String orderid = order.optString("__orderid");
            String purchase = order.optString("__purchase");
            String creattime = order.optString("__creattime");

            log( "tryVerifySend orderid:" + orderid + " purchase:" + purchase + " time:" + creattime);

            // The stored purchase JSON uses capitalised keys, read with opt defaults when a key is
            // missing.
            JSONObject jsonObject = new JSONObject(purchase);
            String skuType = jsonObject.optString("SkuType");
            String productId = jsonObject.optString("ProductId");
            String price = jsonObject.optString("Price");
            long priceAmountMicros = jsonObject.optLong("PriceAmountMicros");
            String priceCurrencyCode = jsonObject.optString("PriceCurrencyCode");
            String orderId = jsonObject.optString("OrderId");
            String purchaseToken = jsonObject.optString("PurchaseToken");
            long purchaseTime = jsonObject.optLong("PurchaseTime");
            String expandInfo = jsonObject.optString("Notes");
            String mmpCondition = jsonObject.optString("MmpCondition");

            log("tryVerifySend MmpCondition："+mmpCondition);

            // This listener replaces any listener already set. Its only job is to mark the
            // verifier idle when the resubmitted order gets any callback.
            setListener(new VerifyListener() {
                @Override
                public void onVerifyStateChanged(int newState, Order order) {
                    PurchaseVerifier.idle = true;
                }

                @Override
                public void onVerifyFinish(Order order) {
                    PurchaseVerifier.idle = true;
                }
            });

            // Sends the order through verifyPurchase with the shared billing code, so checkOrders
            // and updateOrderState accept it.
            verifyStoredPurchase(skuType, productId, price, priceAmountMicros, priceCurrencyCode, orderId, purchaseToken, purchaseTime, expandInfo, mmpCondition);

        } catch (Exception e) {
            // Any error while reading or parsing the record resets idle, so the next tick tries
            // again.
            log( "error:" + e.getLocalizedMessage());
            idle = true;
        }
    }

    /**
     * Public entry for a fresh purchase: records the order under its purchase token and submits it
     * at once. The result comes later through the listener.
     */
    public void verifyPurchase(int billingResponceCode, String skuType, String productId,
                               String price, long priceAmountMicros, String priceCurrencyCode,
                               String orderId, String purchaseToken, long purchaseTime,
                               String expandInfo, String mmpCondition) {
        log( "[verifyPurchase] 发起订单验证purchaseCode: " + billingResponceCode);
        // The map is created on first use and replaced whenever it is empty.
        if(orders == null || orders.size() == 0){
            orders = new ConcurrentHashMap();
        }
        log( "[verifyPurchase] 发起订单验证 订单列表数量 " + orders.size());
        Order order = new Order();
        order.productId = productId;
        order.skuType = skuType;
        order.price = price;
        order.priceAmountMicros = priceAmountMicros;
        order.priceCurrencyCode = priceCurrencyCode;
        order.orderId = orderId;
        order.packageName = AppInfo.packageName;
        //原生支付插件成功后的订单时间。
        order.purchaseTime = purchaseTime;
        order.purchaseToken = purchaseToken;
        order.mmpCondition = mmpCondition;
        //原生支付插件成功后的支付状态
        order.purchaseCode = billingResponceCode;
        //验证提交时的本地时间
        order.localTime = dateFormat.format(new Date());
        //是否允许自动消耗单次购买商品
        boolean autoConsume = GIAPConfig.canAutoConsume();
        // This default stays unless a 200 reply carries its own consumptionState.
        order.consumptionState = autoConsume ? 1 : 0;
        if (!TextUtils.isEmpty(expandInfo)) {
            // Example: an 80-character note is cut to its first 50 characters; a null or empty
            // note leaves expandInfo unset.
            if (expandInfo.length() > 50) {
                order.expandInfo = expandInfo.substring(0, 50);
            } else {
                order.expandInfo = expandInfo;
            }
        }
        // Keyed by purchase token, so a second call with the same token replaces the earlier
        // order.
        orders.put(order.purchaseToken, order);
        submitOrder(order);
    }

    /**
     * Call this before verifyPurchase: it sets the store and the context that status writes and
     * easProperties need, then starts the retry timer.
     */
    public void init(Context context){
        orderStore = OrderDatabase.getInstance(context);
        this.context = context;
        schedulePolling();
    }

    public void setListener(VerifyListener listener) {
        this.mVerifyPurchaseListener = listener;
    }

    /**
     * Entry used for resubmitting stored orders; it uses the shared responseCode as the billing
     * code instead of one from the caller.
     */
    public void verifyStoredPurchase(String skuType, String productId, String price,
                                     long priceAmountMicros, String priceCurrencyCode, String orderId,
                                     String purchaseToken, long purchaseTime, String expandInfo, String mmpCondition) {
        verifyPurchase(responseCode, skuType, productId,
                        price, priceAmountMicros, priceCurrencyCode,
                        orderId, purchaseToken, purchaseTime, expandInfo, mmpCondition);
    }

    /**
     * Runs the first retry 1 second after the call and then every 5 seconds. While a timer exists,
     * calling again does nothing.
     */
    public void schedulePolling(){
        try{
            if(timer != null){
                log("当前定时对象不为空，不再重复启动任务");
                return;
            }
            log("当前定时对象为空，创建对象再启动定时任务");
            timer = new Timer();
            TimerTask timerTask = new TimerTask () {
                @Override
                public void run() {
                    trySendUnverified();
                }
            };
            timer.schedule(timerTask, 1*1000, 5*1000);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * onVerifyFinish gets success, timeout and server-error outcomes. onVerifyStateChanged gets
     * the other server states and the local codes 203 (bad reply), 204 (network failure) and 305
     * (no request token).
     */
    public interface VerifyListener {
        void onVerifyStateChanged(int newState, Order order);
        void onVerifyFinish(Order order);
    }

}
