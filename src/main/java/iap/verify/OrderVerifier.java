/*
 * Verifies Google Play purchases against a remote server. Each order is saved locally, kept in an
 * in-memory map keyed by purchase token, and posted as a signed JSON payload to a submit endpoint.
 * A 200 reply carries the final purchase state, while a 100 reply hands back a requestToken. After
 * a 100, one shared task runs 3000 ms later and re-posts every pending order to a result endpoint,
 * until a final code arrives or the configured maximum verify time runs out. updateOrderState
 * handles the replies to both requests: it records the outcome on the order and in the database,
 * then either drops the order from the map or queues another query. init must run first, because
 * it fills the device fields in AppInfo and opens the database that the later steps use.
 */
package iap.verify;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.yifants.sdk.purchase.GIAPConfig;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import billing.orderdb.AppInfo;
import billing.orderdb.OrderDatabase;
import util.AdIdUtil;
import util.VersionUtil;
import crypto.SignUtil;
import http.HttpCall;
import http.HttpCallback;
import http.HttpClient;
import http.HttpResponse;
import util.EasPropertiesHelper;
import util.Logger;
import util.TaskExecutor;
import gaid.GoogleAdIdReader;

import org.json.JSONObject;

/**
 * Eager singleton: all verification state lives on this one instance, plus the static purchaseCode
 * shared by every caller.
 */
public class OrderVerifier {

    private static final OrderVerifier instance = new OrderVerifier();

    /**
     * Filter value shared by the whole flow: updateOrderState acts only on orders whose
     * purchaseCode equals it, and checkOrders re-queries only those. Orders started through
     * verifyPurchase with any other code are therefore never updated or retried.
     * verifyPurchaseDefault passes this value, which is 0 unless a caller changes it.
     */
    public static int purchaseCode = 0; // verifyPurchaseDefault 使用的purchaseCode

    private OrderDatabase orderDatabase; // 数据库操作对象

    /**
     * Orders still awaiting a final answer, keyed by purchaseToken with Order values, and null
     * until the first verifyPurchase call. Every path that ends an order's verification does so by
     * removing it here. HTTP callbacks write to the map while checkOrders iterates it, and the
     * concurrent map's iterator tolerates removals made during that walk.
     */
    private ConcurrentHashMap orders = null; // 待验证订单，key为purchaseToken

    /**
     * The quoted 'Z' is a literal letter, followed by the real zone offset from the unquoted Z.
     * The same pattern both formats localTime in verifyPurchase and parses it back in
     * isWithinMaxVerifyTime. No locale is passed, so the default locale applies.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");
    /**
     * Set when startCheckOrder schedules a pass and cleared only when checkOrders finishes. While
     * it is set, further startCheckOrder calls return at once, so several pending orders share one
     * delayed pass.
     */
    private boolean checkingOrder = false; // 是否已安排订单检查
    /**
     * Set by init and handed to EasPropertiesHelper each time a payload is built.
     */
    private Context context;

    private OrderVerifier() {
    }

    public static OrderVerifier getInstance() {
        return instance;
    }

    private void log(String msg) {
        Logger.log("SDK_Acme_VerifyHelper", msg);
    }

    /**
     * Inserts the order only when no row exists under its order key, and returns true only for a
     * new insert. A null database (init not yet called), an existing key or any exception all
     * return false, and verifyPurchase ignores the result either way.
     */
    private boolean saveOrder(Order order) {
        try {
            if (orderDatabase == null) { log("数据库操作对象为空"); } else {
                if (!orderDatabase.hasOrder(order.getOrderKey())) {
                    log("本地不存在此订单id，保存记录：" + order.getOrderKey());
                    return orderDatabase.insertVerifyOrder(order.getOrderKey(), order.getCreateTime(), order);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    /**
     * 提交订单到服务器，然后拿requestToken请求验证结果
     */
    private void submitOrder(final Order order) {
        // Any exception while building or posting is printed and swallowed, and the order stays in
        // the orders map with no request in flight.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("orderId", order.orderId);
            jsonObject.put("packageName", order.packageName);
            jsonObject.put("purchaseTime", order.purchaseTime);
            jsonObject.put("purchaseToken", order.purchaseToken);
            // In-app products send the id as productId; every other skuType sends it as
            // subscriptionId.
            if (GIAPConfig.INAPP.equals(order.skuType)) {
                jsonObject.put("productId", order.productId);
            } else {
                jsonObject.put("subscriptionId", order.productId);
            }
            // billingResponse carries the caller's purchaseCode, the same value updateOrderState
            // later compares with the static purchaseCode.
            jsonObject.put("billingResponse", order.purchaseCode);
            jsonObject.put("localTime", order.localTime);
            jsonObject.put("expandInfo", order.expandInfo);
            jsonObject.put("appVersion", AppInfo.appVersion);
            jsonObject.put("sdkVersion", GIAPConfig.getVersion());
            jsonObject.put("price", order.price);
            jsonObject.put("priceAmountMicros", order.priceAmountMicros);
            jsonObject.put("priceCurrencyCode", order.priceCurrencyCode);
            jsonObject.put("platform", AppInfo.platform);
            jsonObject.put("gaid", AppInfo.gaid);
            jsonObject.put("appsflyerId", AppInfo.appsflyerId);
            // When adjustId checking is on and a value is available, AppInfo.adjustId is refreshed
            // before sending; otherwise the last stored value goes out.
            if (GIAPConfig.isCheckAdjustId() && !AdIdUtil.isAdjustIdEmpty()) {
                AppInfo.adjustId = AdIdUtil.getAdjustId();
            }
            jsonObject.put("adjustId", AppInfo.adjustId);
            jsonObject.put("fineboostId", "");
            jsonObject.put("osv", AppInfo.osv);
            jsonObject.put("model", AppInfo.model);
            jsonObject.put("language", AppInfo.language);
            jsonObject.put("country", AppInfo.country);
            jsonObject.put("mmpCondition", order.mmpCondition);
            // The extra properties are optional: a failure here is printed and the request is sent
            // without easProperties.
            try {
                JSONObject easCon = EasPropertiesHelper.getProperties(context);
                jsonObject.put("easProperties", easCon.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            String content = jsonObject.toString();
            log("--- send request: " + content);

            // The whole payload goes through SignUtil.sign and is sent as the single field sign.
            // The reply is run through SignUtil.decode before it is parsed.
            String enCon = SignUtil.sign(content);
            JSONObject postCon = new JSONObject();
            postCon.put("sign", enCon);

            String url = "https://api.example/iap/purchase/google/submit";
            // Subscriptions post to their own submit path; every other skuType uses the purchase
            // path.
            if (GIAPConfig.SUBS.equals(order.skuType)) {
                url = "https://api.example/iap/subscribe/google/submit";
            }
            log("[send] requestUrl==>" + url);
            final String finalUrl = url;
            HttpClient.post(finalUrl, postCon.toString(), new HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        // The body is decoded as UTF-8. If the code field is missing, optInt reads
                        // it as 0, so the reply falls into the generic error branch and
                        // updateOrderState drops the order.
                        String respCon = new String(response.body, "utf-8");
                        respCon = SignUtil.decode(respCon);
                        log("[send] respContent==>" + respCon);

                        // resp <-- code, msg, data
                        JSONObject resp = new JSONObject(respCon);
                        int code = resp.optInt("code");

                        // -1 marks "no final state" and is passed on unchanged unless a 200 reply
                        // includes a data object.
                        int purchaseState = -1;
                        String requestToken = order.getRequestToken();
                        String orderId = order.orderId;
                        String purchaseToken = order.purchaseToken;
                        // 200 is the final verdict, and fields present in data overwrite the
                        // order, with defaults when absent. For example, a missing purchaseType
                        // gives 2. An in-app order without consumptionState gets 1 when
                        // auto-consume is on and 0 otherwise.
                        if (code == 200) {
                            JSONObject data = resp.optJSONObject("data");
                            if (data != null) {
                                orderId = data.optString("orderId", orderId);
                                // The server may return a different purchaseToken. That value, not
                                // the order's own, is the key updateOrderState looks up in orders.
                                purchaseToken = data.optString("purchaseToken", purchaseToken);
                                // A missing purchaseState reads as 0, which updateOrderState logs
                                // as a successful result.
                                purchaseState = data.optInt("purchaseState");
                                order.purchaseType = data.optInt("purchaseType", 2);
                                if (GIAPConfig.INAPP.equals(order.skuType)) {
                                    order.consumptionState = data.optInt("consumptionState", GIAPConfig.canAutoConsume() ? 1 : 0);
                                } else {
                                    // Subscription timing fields read as 0 when absent; they are
                                    // stored on the order as received.
                                    long startTimeMillis = data.optLong("startTimeMillis");
                                    long expiryTimeMillis = data.optLong("expiryTimeMillis");
                                    long serverTimeMillis = data.optLong("serverTimeMillis");
                                    boolean autoRenewing = data.optBoolean("autoRenewing");
                                    order.startTimeMillis = startTimeMillis;
                                    order.expiryTimeMillis = expiryTimeMillis;
                                    order.serverTimeMillis = serverTimeMillis;
                                    order.autoRenewing = autoRenewing;
                                }
                            }
                        } else if (code == 100) {
                            // 100 means the result is not ready yet. data holds a requestToken,
                            // which replaces the stored one only when non-empty, but the string
                            // read here is passed to updateOrderState even when empty.
                            requestToken = resp.optString("data");
                            if (requestToken != null && !TextUtils.isEmpty(requestToken)) {
                                order.setRequestToken(requestToken);
                                log("VERIFY requestToken order 地址：" + order.hashCode() + " requestToken:" + requestToken);
                            }
                        } else {
                            // Any other code is only logged here; updateOrderState then removes
                            // the order from the map.
                            String msg = resp.optString("msg");
                            log("[onResponse] code==>" + code + " , msg==>" + msg + ", next will check order again with google");
                        }

                        // The token looked up here may be the server's, per the 200 branch above.
                        updateOrderState(purchaseToken, code, purchaseState, requestToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A reply that cannot be decoded or parsed ends verification for this
                        // order: it leaves the map without a database update.
                        orders.remove(order.purchaseToken);
                        log("订单结果处理异常 移除验证订单 orderid:" + order.orderId + " " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(HttpCall call, IOException e) {
                    e.printStackTrace();
                    log("[onFailure]: " + e.getMessage());
                    // A network failure also ends verification in memory, with no retry. The row
                    // saved earlier stays in the database.
                    orders.remove(order.purchaseToken);
                    log("提交订单失败 移除验证订单 orderid:" + order.orderId);
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 拿requestToken请求订单结果
     */
    private void queryResult(final Order order) {
        // Follows up a 100 reply. It posts the same payload as submitOrder plus requestToken to
        // the result endpoint, and handles the reply exactly as submitOrder does.
        if (order == null) { return; }
        String sentRequestToken = order.getRequestToken();
        log("signResult requestToken order 地址：" + order.hashCode() + " requestToken:" + sentRequestToken);
        // Without a token there is nothing to ask for, so the order is dropped from the map. An
        // empty token is not caught here and is still sent.
        if (sentRequestToken == null) {
            orders.remove(order.purchaseToken);
            log("获取验证结果失败 requestToken is null 移除验证订单 orderid:" + order.orderId);
            log("[signResult] - requestToken is null"); return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestToken", sentRequestToken);
            jsonObject.put("orderId", order.orderId);
            jsonObject.put("packageName", order.packageName);
            jsonObject.put("purchaseTime", order.purchaseTime);
            jsonObject.put("purchaseToken", order.purchaseToken);

            if (GIAPConfig.INAPP.equals(order.skuType)) {
                jsonObject.put("productId", order.productId);
            } else {
                jsonObject.put("subscriptionId", order.productId);
            }

            jsonObject.put("billingResponse", order.purchaseCode);
            jsonObject.put("localTime", order.localTime);
            jsonObject.put("expandInfo", order.expandInfo);
            jsonObject.put("appVersion", AppInfo.appVersion);
            jsonObject.put("sdkVersion", GIAPConfig.getVersion());
            jsonObject.put("price", order.price);
            jsonObject.put("priceAmountMicros", order.priceAmountMicros);
            jsonObject.put("priceCurrencyCode", order.priceCurrencyCode);
            jsonObject.put("platform", AppInfo.platform);
            jsonObject.put("gaid", AppInfo.gaid);
            jsonObject.put("appsflyerId", AppInfo.appsflyerId);
            if (GIAPConfig.isCheckAdjustId() && !AdIdUtil.isAdjustIdEmpty()) {
                AppInfo.adjustId = AdIdUtil.getAdjustId();
            }
            jsonObject.put("adjustId", AppInfo.adjustId);
            jsonObject.put("fineboostId", "");
            jsonObject.put("osv", AppInfo.osv);
            jsonObject.put("model", AppInfo.model);
            jsonObject.put("language", AppInfo.language);
            jsonObject.put("country", AppInfo.country);
            jsonObject.put("mmpCondition", order.mmpCondition);
            try {
                JSONObject easCon = EasPropertiesHelper.getProperties(context);
                jsonObject.put("easProperties", easCon.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            String content = jsonObject.toString();
            log("--- [signResult] request: " + content);

            String enCon = SignUtil.sign(content);
            JSONObject postCon = new JSONObject();
            postCon.put("sign", enCon);

            String url = "https://api.example/iap/purchase/google/result";
            // Result queries choose their path the same way as submissions: subscriptions use
            // their own path, everything else the purchase path.
            if (GIAPConfig.SUBS.equals(order.skuType)) {
                url = "https://api.example/iap/subscribe/google/result";
            }
            log("[signResult] requestUrl==>" + url);
            final String finalUrl = url;
            HttpClient.post(finalUrl, postCon.toString(), new HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    try {
                        String respCon = new String(response.body, "utf-8");
                        respCon = SignUtil.decode(respCon);
                        log("[signResult] respContent==>" + respCon);

                        // resp <-- code, msg, data
                        JSONObject resp = new JSONObject(respCon);
                        int code = resp.optInt("code");
                        int purchaseState = -1;
                        String requestToken = order.getRequestToken();
                        String orderId = order.orderId;
                        String purchaseToken = order.purchaseToken;

                        if (code == 200) {
                            JSONObject data = resp.optJSONObject("data");
                            if (data != null) {
                                orderId = data.optString("orderId", orderId);
                                purchaseToken = data.optString("purchaseToken", purchaseToken);
                                purchaseState = data.optInt("purchaseState");
                                order.purchaseType = data.optInt("purchaseType", 2);
                                if (GIAPConfig.INAPP.equals(order.skuType)) {
                                    order.consumptionState = data.optInt("consumptionState", GIAPConfig.canAutoConsume() ? 1 : 0);
                                } else {
                                    long startTimeMillis = data.optLong("startTimeMillis");
                                    long expiryTimeMillis = data.optLong("expiryTimeMillis");
                                    long serverTimeMillis = data.optLong("serverTimeMillis");
                                    boolean autoRenewing = data.optBoolean("autoRenewing");
                                    order.startTimeMillis = startTimeMillis;
                                    order.expiryTimeMillis = expiryTimeMillis;
                                    order.serverTimeMillis = serverTimeMillis;
                                    order.autoRenewing = autoRenewing;
                                }
                            }
                        } else if (code == 100) {
                            // A further 100 may hand out a new token, which the next checkOrders
                            // pass sends.
                            requestToken = resp.optString("data");
                            if (requestToken != null && !TextUtils.isEmpty(requestToken)) {
                                order.setRequestToken(requestToken);
                                log("VERIFY signResult  requestToken order 地址：" + order.hashCode() + " requestToken:" + sentRequestToken);
                            }
                        } else {
                            String msg = resp.optString("msg");
                            log("[onResponse] code==>" + code + " , msg==>" + msg + ", next will check order again with google");
                        }
                        // Same hand-off as in submitOrder, so both requests share one state
                        // machine.
                        updateOrderState(purchaseToken, code, purchaseState, requestToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                        orders.remove(order.purchaseToken);
                        log("订单结果处理异常 移除验证订单 orderid:" + order.orderId + " " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(HttpCall call, IOException e) {
                    e.printStackTrace();
                    log("[onFailure]: " + e.getMessage());
                    // A failed query removes the order just like a failed submission, so there is
                    // no retry on network errors.
                    orders.remove(order.purchaseToken);
                    log("订单结果获取失败 移除验证订单 orderid:" + order.orderId);
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * 更新验证之后的订单信息
     * @param purchaseToken         订单的purchaseToken
     * @param responseState         服务端返回的响应码
     * @param verifyPurchaseState   复查订单的最新状态
     */
    private void updateOrderState(String purchaseToken, int responseState, int verifyPurchaseState, String requestToken) {
        log("[updateOrderState] purchaseToken: " + purchaseToken + "; responseState: " + responseState + "; purchaseState: " + verifyPurchaseState);
        // orders is null only before the first verifyPurchase call, since nothing else assigns it.
        if (orders == null) {
            log("[updateOrderState] orders == null");
            return;
        }
        Order order = (Order) orders.get(purchaseToken);
        // Only orders with the current static purchaseCode, whose stored token equals the lookup
        // key, are touched; any other order is left as it is.
        if (order.purchaseCode == purchaseCode && purchaseToken.equals(order.purchaseToken)) {
            order.requestToken = requestToken;
            order.responseState = responseState;
            // purchaseState -1 means no final state has been recorded. Once a state is set, later
            // replies keep that first state. A false hasNotChecked also stops a 200 from removing
            // the order and a 100 from re-queuing it below.
            boolean hasNotChecked = order.purchaseState == -1 ? true : false;
            if (hasNotChecked) {
                order.purchaseState = verifyPurchaseState;
            }
            order.updateTime = System.currentTimeMillis();
            // Only non-100 outcomes are written to the database; a pending 100 leaves the stored
            // row as it was.
            if (order.responseState != 100) {
                try {
                    if (orderDatabase.updateVerifyStatus(order.getOrderKey(), order)) {
                        log("[updateOrderState] 验证完成，更新验证状态成功 state：" + responseState + " purchaseState:" + verifyPurchaseState);
                    } else {
                        log("[updateOrderState] 验证完成，更新验证状态失败 state：" + responseState + " purchaseState:" + verifyPurchaseState);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            } else {
                log("[updateOrderState] 验证中 state" + responseState + " purchaseState:" + verifyPurchaseState + " orderId:" + order.orderId + order.orderId);
            }
            // Worked cases: 200 with purchaseState 0 removes the order as a success, and 200 with
            // 1 removes it as a failed result. 500 and every other code remove it as errors. Only
            // 100 can keep it in the map.
            if (order.responseState == 200) {
                if (hasNotChecked) {
                    orders.remove(order.purchaseToken);
                    if (verifyPurchaseState == 0) {
                        log("[updateOrderState] onVerifyFinish移除当前订单对象 - 验证成功，结果成功：" + order.responseState + " orderid:" + order.orderId);
                        log("[updateOrderState] onVerifyFinish - " + order.orderId);
                    } else {
                        log("[updateOrderState] onVerifyError移除当前订单对象 - 验证成功，结果失败" + order.responseState + " orderid:" + order.orderId);
                        log("[updateOrderState] onVerifyError - " + order.orderId);
                    }
                } else {
                    log("[updateOrderState] hasNotChecked: " + hasNotChecked + " or mVerifyPurchaseListener == null");
                }
            } else if (order.responseState == 100) {
                // The time check runs before the hasNotChecked test only so both values can be
                // logged together.
                boolean isNotMax = isWithinMaxVerifyTime(order);
                log("[updateOrderState] hasNotChecked: " + hasNotChecked + "; maxVerifyTime= " + GIAPConfig.getMaxVerifyTime() + "; isNotMax= " + isNotMax);
                if (!hasNotChecked) { return; }
                // Past the time limit, the order is closed in memory with responseState 200 and
                // purchaseState 2. An auto-consumable in-app order is also marked consumed before
                // the order leaves the map.
                if (!isNotMax) {
                    log("[updateOrderState] verify purchase time out, finish verify action!");
                    order.responseState = 200;
                    order.purchaseState = 2;
                    if (GIAPConfig.INAPP.equals(order.skuType) && GIAPConfig.canAutoConsume()) {
                        order.consumptionState = 1;
                    }
                    orders.remove(order.purchaseToken);
                    log("[updateOrderState] onVerifyError移除当前订单对象 - 超时时伪验证" + order.responseState + " orderid:" + order.orderId);
                } else {
                    // Still within the limit, so schedule another result query.
                    startCheckOrder();
                }
            } else if (order.responseState == 500) {
                orders.remove(order.purchaseToken);
                log("[updateOrderState] onVerifyError移除当前订单对象 - 验证失败，服务器错误" + order.responseState + " orderid:" + order.orderId);
            } else {
                orders.remove(order.purchaseToken);
                log("[updateOrderState] onVerifyError移除当前订单对象 - 验证失败，服务器其他错误" + order.responseState + " orderid:" + order.orderId);
            }
        }
    }

    /**
     * Compares the time elapsed since localTime, plus 3000 ms, with GIAPConfig.getMaxVerifyTime()
     * in milliseconds. The added 3000 ms equals the delay startCheckOrder waits, so an order is
     * re-queued only if its next query would still fall inside the limit. With a limit of 60000,
     * an order sent 57000 ms ago scores 60000 and is within; one sent 57001 ms ago scores 60001
     * and is not. An unparsable localTime counts as within, so that order keeps being retried.
     */
    private boolean isWithinMaxVerifyTime(Order order) {
        boolean isWithin;
        try {
            long verifyTime = dateFormat.parse(order.localTime).getTime();
            long usingTime = System.currentTimeMillis() - verifyTime + 3000;
            isWithin = usingTime > GIAPConfig.getMaxVerifyTime() ? false : true;
        } catch (ParseException e) {
            e.printStackTrace();
            isWithin = true;
        }
        return isWithin;
    }

    /**
     * Schedules one checkOrders pass 3000 ms later unless a pass is already pending. The flag set
     * here is cleared at the end of checkOrders, not in this method.
     */
    private void startCheckOrder() {
        if (checkingOrder) {
            log("[startCheckOrder] onCheckingOrder is true, return");
            return;
        }
        checkingOrder = true;
        log("[startCheckOrder]");
        TaskExecutor.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                log("[scheduleTask] to checkOrder -->");
                checkOrders();
            }
        }, 3000);
    }

    /**
     * Walks every pending order and calls queryResult for those that have the current purchaseCode
     * and are still at responseState 100. Replies that come back after checkingOrder is reset can
     * then schedule the next pass.
     */
    private void checkOrders() {
        log("[checkOrder] ");
        if (orders == null) { log("[checkOrder] orders == null"); return; }
        Iterator<Map.Entry<String, Object>> entries = orders.entrySet().iterator();
        Map.Entry<String, Object> entry;
        Order order;
        while (entries.hasNext()) {
            entry = entries.next();
            order = (Order) orders.get(entry.getKey());
            if (order.purchaseCode == purchaseCode && order.responseState == 100) {
                log("[checkOrder] -> signResult - orderId: " + order.orderId);
                queryResult(order);
            }
        }
        // Resetting only after the loop means a 100 reply that arrives during the loop is already
        // covered by this pass. Replies after the reset can start a new pass.
        checkingOrder = false;
    }

    /**
     * Must run before any verification. It stores the context, fills the static AppInfo fields
     * that every payload reads, and opens the database used by saveOrder and updateOrderState. It
     * also hands the same context to PurchaseVerifier.
     */
    public void init(Context context) {
        this.context = context;

        AppInfo.platform = "1";
        AppInfo.language = Locale.getDefault().getLanguage();
        AppInfo.country = Locale.getDefault().getCountry();
        AppInfo.osv = Build.VERSION.RELEASE;
        AppInfo.model = Build.MODEL;
        AppInfo.packageName = context.getPackageName();
        AppInfo.appVersion = VersionUtil.getAppVersion(context);
        // appsflyerId is read only when configured; otherwise AppInfo keeps whatever value it
        // already held.
        if (GIAPConfig.isCheckAppsFlyerId()) {
            AppInfo.appsflyerId = AdIdUtil.getAppsFlyerId(context);
        }
        orderDatabase = OrderDatabase.getInstance(context);

        // 获取gaid
        if (GIAPConfig.isCheckGoogleId()) {
            try {
                // gaid is assigned only when this callback fires, so any payload built before then
                // carries the earlier AppInfo.gaid.
                GoogleAdIdReader.read(context.getApplicationContext(), new GoogleAdIdReader.AdIdCallback() {
                    @Override
                    public void onPlayAdIdRead(String adIdInfo) {
                        AppInfo.gaid = adIdInfo;
                    }
                });
            } catch (Exception e) { log(e.getLocalizedMessage()); }
        }

        // 初始化adjustId
        if (GIAPConfig.isCheckAdjustId()) {
            // Prepares the adjustId value that submitOrder and queryResult refresh from before
            // each request.
            AdIdUtil.initAdjustId();
        }
        PurchaseVerifier.getInstance().init(context);
    }

    // 自定义订单校验接口
    public void verifyPurchase(int purchaseCode, String productType, String productId, String price, long priceAmountMicros, String priceCurrencyCode,
                               String orderId, String purchaseToken, long purchaseTime, String extraInfo, String expandInfo, Map mmpCondition) {
        // Entry point for one purchase: builds an Order from the arguments, saves it, adds it to
        // orders under purchaseToken and submits it. A second call with the same purchaseToken
        // replaces the earlier map entry. saveOrder skips the insert when the order key is already
        // stored, yet the order is still submitted.
        log("[verifyPurchase] 发起订单验证purchaseCode: " + purchaseCode);
        // The map is created lazily, and it is replaced with a fresh one whenever it is empty.
        if (orders == null || orders.size() == 0) { orders = new ConcurrentHashMap(); }
        log("[verifyPurchase] 发起订单验证 订单列表数量 " + orders.size());

        Order order = new Order();
        try {
            // mmpCondition is kept as a JSON string. If the conversion fails the field stays unset
            // and the order is still sent.
            if (mmpCondition != null) {
                JSONObject mmpConJso = new JSONObject(mmpCondition);
                order.mmpCondition = mmpConJso.toString();
            }
        } catch (Exception e) {}
        log("send order mmpCondition：" + order.mmpCondition);
        order.skuType = productType;
        order.extraInfo = extraInfo;
        order.price = price;
        order.priceAmountMicros = priceAmountMicros;
        order.priceCurrencyCode = priceCurrencyCode;
        order.productId = productId;
        order.orderId = orderId;
        order.packageName = AppInfo.packageName;
        order.purchaseTime = purchaseTime;
        order.purchaseToken = purchaseToken;
        order.purchaseCode = purchaseCode;
        // localTime marks the start of the verify timer that isWithinMaxVerifyTime reads back.
        order.localTime = dateFormat.format(new Date());
        // Default consumption state: 1 when auto-consume is on, else 0. A 200 reply may later
        // overwrite it.
        order.consumptionState = GIAPConfig.canAutoConsume() ? 1 : 0;
        if (!TextUtils.isEmpty(expandInfo)) {
            // expandInfo is capped at 50 characters: an 80-character value keeps characters 0 to
            // 49. A null or empty value leaves the field unset.
            if (expandInfo.length() > 50) {
                order.expandInfo = expandInfo.substring(0,50);
            } else {
                order.expandInfo = expandInfo;
            }
        }

        // 保存订单
        saveOrder(order);
        // The order must be in the map before submitOrder runs, because the reply looks it up
        // there by token.
        orders.put(order.purchaseToken, order);
        log("send order 地址：" + order.hashCode());
        submitOrder(order);
    }

    /**
     * Calls verifyPurchase with the static purchaseCode and no mmpCondition. Such orders therefore
     * pass the purchaseCode checks in updateOrderState and checkOrders, as long as purchaseCode
     * does not change meanwhile.
     */
    public void verifyPurchaseDefault(String productType, String productId, String price, long priceAmountMicros, String priceCurrencyCode,
                               String orderId, String purchaseToken, long purchaseTime, String extraInfo, String expandInfo) {
        verifyPurchase(purchaseCode, productType, productId, price, priceAmountMicros, priceCurrencyCode, orderId, purchaseToken, purchaseTime, extraInfo, expandInfo, null);
    }

    public interface VerifyCallback {

    }

}
