/*
 * Keeps purchase orders awaiting verification in a local SQLite table, and lets callers check
 * whether an order exists, add a pending order, mark an order verified and fetch the oldest
 * pending one. A single process-wide instance from getInstance shares one helper and one open
 * database handle. openDatabase and closeDatabase keep a counter so that the handle is fetched on
 * the first open and closed on the last close. Each data method opens the handle, runs one
 * statement and closes it before returning normally. Orders are stored as a JSON string built by
 * toJson, and getInstance must have received a non-null context before any database method runs.
 */
package billing.orderdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import iap.verify.Order;

import util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDatabase {
    /**
     * Number of callers now holding the handle from openDatabase: the rise from 0 to 1 fetches the
     * database, and the fall back to 0 closes it.
     */
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * Shared handle set by openDatabase and handed to every caller while openCount stays above
     * zero.
     */
    public SQLiteDatabase database;

    /**
     * Private, so the only instance is the one built by InstanceHolder.
     */
    private OrderDatabase() {
    }

    /**
     * Set by getInstance and read by openDatabase, so it stays null until getInstance has been
     * called with a non-null context.
     */
    private static SQLiteOpenHelper dbHelper;

    /**
     * Puts one key per Order getter, named by the ORDER_* constants, into a JSON object and
     * returns its text. If a put throws JSONException, the stack trace is printed and the keys
     * already added are still returned, so the string can be partial.
     */
    private String toJson(Order order) {
        JSONObject jo = new JSONObject();
        try {
            jo.put(ORDER_PRODUCT_ID, order.getProductId());
            jo.put(ORDER_PURCHASE_STATE, order.getPurchaseState());
            jo.put(ORDER_PURCHASE_TIME, order.getPurchaseTime());
            jo.put(ORDER_PURCHASE_TOKEN, order.getPurchaseToken());
            jo.put(ORDER_PURCHASE_TYPE, order.getPurchaseType());

            jo.put(ORDER_ORDER_ID, order.getOrderId());
            jo.put(ORDER_EXPIRY_TIME_MILLIS, order.getExpiryTimeMillis());
            jo.put(ORDER_SUB_PAYMENT_STATE, order.getSubPaymentState());
            jo.put(ORDER_SERVER_TIME_MILLIS, order.getServerTimeMillis());
            jo.put(ORDER_START_TIME_MILLIS, order.getStartTimeMillis());

            jo.put(ORDER_PRICE_CURRENCY_CODE, order.getPriceCurrencyCode());
            jo.put(ORDER_PRICE, order.getPrice());
            jo.put(ORDER_CONSUMPTION_STATE, order.getConsumptionState());
            jo.put(ORDER_STATE, order.getState());
            jo.put(ORDER_BILLING_RESPONSE, order.getBillingResponse());

            jo.put(ORDER_SKU_TYPE, order.getSkuType());
            jo.put(ORDER_PACKAGE_NAME, order.getPackageName());
            jo.put(ORDER_LOCAL_TIME, order.getLocalTime());
            jo.put(ORDER_NOTES, order.getNotes());
            jo.put(ORDER_PRICE_AMOUNT_MICROS, order.getPriceAmountMicros());

            jo.put(ORDER_REQUEST_TOKEN, order.getRequestToken());
            jo.put(ORDER_RESULT_TIME, order.getResultTime());
            jo.put(ORDER_AUTO_RENEWING, order.getAutoRenewing());
            jo.put(ORDER_MMP_CONDITION, order.getMmpCondition());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * Replaces the static helper whenever a non-null context is given, then returns the singleton.
     * Passing null keeps whatever helper an earlier call stored.
     */
    public static OrderDatabase getInstance(Context context) {
        if (context != null) {
            dbHelper = OrderDbHelper.getInstance(context);
        }
        return InstanceHolder.INSTANCE;
    }

    /**
     * The JVM initializes this holder on first access, so the instance is created lazily and only
     * once, even across threads.
     */
    abstract static class InstanceHolder {
        private static final OrderDatabase INSTANCE = new OrderDatabase();
    }

    /**
     * Keys inside the JSON text stored in the __purchase column; they are not table column names.
     */
    private static final String ORDER_PRODUCT_ID = "ProductId";
    private static final String ORDER_PURCHASE_STATE = "PurchaseState";
    private static final String ORDER_PURCHASE_TIME = "PurchaseTime";
    private static final String ORDER_PURCHASE_TOKEN = "PurchaseToken";
    private static final String ORDER_PURCHASE_TYPE = "PurchaseType";

    private static final String ORDER_ORDER_ID = "OrderId";
    private static final String ORDER_EXPIRY_TIME_MILLIS = "ExpiryTimeMillis";
    private static final String ORDER_SUB_PAYMENT_STATE = "SubPaymentState";
    private static final String ORDER_SERVER_TIME_MILLIS = "ServerTimeMillis";
    private static final String ORDER_START_TIME_MILLIS = "StartTimeMillis";

    private static final String ORDER_PRICE_CURRENCY_CODE = "PriceCurrencyCode";
    private static final String ORDER_PRICE = "Price";
    private static final String ORDER_CONSUMPTION_STATE = "ConsumptionState";
    private static final String ORDER_STATE = "State";
    private static final String ORDER_BILLING_RESPONSE = "BillingResponse";

    private static final String ORDER_SKU_TYPE = "SkuType";
    private static final String ORDER_PACKAGE_NAME = "PackageName";
    private static final String ORDER_LOCAL_TIME = "LocalTime";
    private static final String ORDER_NOTES = "Notes";
    private static final String ORDER_PRICE_AMOUNT_MICROS = "PriceAmountMicros";

    private static final String ORDER_REQUEST_TOKEN = "RequestToken";
    private static final String ORDER_RESULT_TIME = "ResultTime";
    private static final String ORDER_AUTO_RENEWING = "AutoRenewing";
    private static final String ORDER_MMP_CONDITION = "MmpCondition";

    private void logDebug(String msg) {
        Logger.log("SDK_Sample_DBAdapter", msg);
    }

    private void logError(String msg) {
        Logger.error("SDK_Sample_DBAdapter", msg);
    }

    /**
     * Lowers the open count and closes the shared handle only when the count reaches zero. For
     * example, two opens followed by two closes go 2 to 1 (kept open) and then to 0 (closed). It
     * shares the instance lock with openDatabase, so the count and the handle change together, and
     * any exception here is caught and not rethrown.
     */
    public synchronized void closeDatabase() {
        String msg = "";
        try {
            if (openCount.decrementAndGet() == 0) {
                database.close();
            } else {
                msg = "atomicInteger!=0 close 没有处理";
            }
            logDebug(msg);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * Returns true if at least one row's __orderid equals the argument. It returns false when
     * there is no match or when anything throws. A null id is turned into the text "null" by
     * String.valueOf.
     */
    public boolean hasOrder(String orderid) {
        logDebug("查询本地数据库是否存在订单-开始");
        try {
            SQLiteDatabase database = openDatabase();
            boolean isHasOrder = false;
            // Single quotes are doubled so that the id stays one SQL literal, e.g. O'1 gives
            // __orderid='O''1'.
            String whereClause = "__orderid='" + String.valueOf(orderid).replace("'", "''") + "'";

            logDebug("selectOneStartPucrchase whereClause:" + whereClause);

            Cursor cursor = database.query("verorder_table", new String[]{"__orderid"}, whereClause, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Every matching row is logged; extra rows with the same id leave the result true.
                while (cursor.moveToNext()) {
                    String oid = cursor.getString(cursor.getColumnIndex("__orderid"));
                    logDebug("查询本地数据库存在订单 orderid:" + oid);
                    isHasOrder = true;
                }
            }
            // The cursor has its own try, so a failure while closing it still lets closeDatabase
            // balance the earlier open.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                logDebug("cursor.close error:" + e.getLocalizedMessage());
            }
            closeDatabase();
            logDebug("查询本地数据库是否存在订单-结束");
            return isHasOrder;
        } catch (Exception e) {
            logDebug("select error:" + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Adds a row for the order with __ver_status 0, meaning not yet verified. The row holds the
     * token, state, purchase state, SKU type and full JSON. Returns false only when an exception
     * is thrown.
     */
    public boolean insertVerifyOrder(String orderid, long create_time, Order order) {
        logDebug("插入一条待验证订单-开始");
        try {
            SQLiteDatabase database = openDatabase();
            String purchase_token = order.getPurchaseToken();
            String purchase = toJson(order);
            int state = order.getState();
            int purchaseState = order.getPurchaseState();

            logDebug("saveVerifyData insert orderid:" + orderid + " create_time:" + create_time + " state:" + state + " purchaseState:" + purchaseState + "purchase:" + purchase);
            ContentValues verpurchase = new ContentValues();
            // getOldestFailedOrder sorts by this value, so all callers must pass creation times in
            // the same unit.
            verpurchase.put("__creattime", create_time);
            verpurchase.put("__orderid", orderid);
            verpurchase.put("__purchasetoken", purchase_token);
            // 0 marks the row as pending; updateVerifyStatus sets 1, and getOldestFailedOrder
            // selects only 0.
            verpurchase.put("__ver_status", 0);
            verpurchase.put("__state", state);
            verpurchase.put("__skutype", order.getSkuType());
            verpurchase.put("__purchaseState", purchaseState);
            verpurchase.put("__purchase", purchase);
            database.insert("verorder_table", null, verpurchase);
            closeDatabase();
            logDebug("插入一条待验证订单-完成");
            return true;
        } catch (Exception e) {
            logError("saveVerifyData insert error:" + e.getMessage());
            return false;
        }
    }

    /**
     * Sets every row with this order id to verified (__ver_status 1) and overwrites its token,
     * state, purchase state and JSON with the given order's values; __skutype and __creattime stay
     * as inserted. Returns true whenever no exception is thrown, including when no row matches.
     */
    public boolean updateVerifyStatus(String orderid, Order order) {
        logDebug("");
        try {
            String purchase_token = order.getPurchaseToken();
            String purchase = toJson(order);
            int state = order.getState();
            int purchaseState = order.getPurchaseState();
            logDebug("updateVerStatus orderid:" + orderid + " state:" + state + " purchaseState:" + purchaseState + "purchase:" + purchase);

            // The handle is opened only after the order has been read, so a null order throws
            // before openCount is raised.
            SQLiteDatabase database = openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("__ver_status", 1);
            cv.put("__state", state);
            cv.put("__purchasetoken", purchase_token);
            cv.put("__purchaseState", purchaseState);
            cv.put("__purchase", purchase);
            String whereClause = "__orderid='" + String.valueOf(orderid).replace("'", "''") + "'";
            logDebug("updateVerStatus whereClause:" + whereClause);
            database.update("verorder_table", cv, whereClause, null);

            closeDatabase();
            logDebug("");
            return true;
        } catch (Exception e) {
            logError("updateVerStatus error:" + e.getMessage());
            return false;
        }
    }

    /**
     * Raises the count and asks the helper for a writable database only on the step from 0 to 1;
     * later callers reuse the same handle. For example, a second caller arriving while the first
     * still holds the handle gets count 2 and the existing object. Each call has to be paired with
     * one closeDatabase, or the handle is never closed.
     */
    public synchronized SQLiteDatabase openDatabase() {
        String msg = "";
        if (openCount.incrementAndGet() == 1) {
            database = dbHelper.getWritableDatabase();
            msg = "atomicInteger==1 获取写入对象";
        } else {
            msg = "atomicInteger！=1 直接返回对象";
        }
        logDebug(msg);
        return database;
    }

    /**
     * Looks up the pending row (__ver_status 0) with the smallest __creattime, limited to one row.
     * It returns that row's order id, JSON text and creation time (read as text) in a JSONObject
     * keyed by the column names. The result is null when no row is pending or the query throws.
     * Comparing the text '0' with the INTEGER column matches integer 0 because of SQLite column
     * affinity.
     */
    public JSONObject getOldestFailedOrder() {
        JSONObject oldestFailedOrder = null;
        logDebug("");
        try {
            SQLiteDatabase database = openDatabase();
            String whereClause = "__ver_status='0'";
            logDebug("selectOneStartPucrchase whereClause:" + whereClause);
            String orderBy = "__creattime asc";
            logDebug("selectOneStartPucrchase orderBy:" + orderBy);

            String[] columns = new String[]{"__orderid", "__purchase", "__creattime"};
            String limit = String.valueOf(1);
            Cursor cursor = database.query("verorder_table", columns, whereClause, null, null, null, orderBy, limit);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String orderid = cursor.getString(cursor.getColumnIndex("__orderid"));
                    String purchase = cursor.getString(cursor.getColumnIndex("__purchase"));
                    String createTime = cursor.getString(cursor.getColumnIndex("__creattime"));

                    try {
                        JSONObject order = new JSONObject();
                        // The object is assigned before the putOpt calls, so if one of them
                        // throws, the keys added so far are still returned. putOpt skips null
                        // values, so a null column leaves its key out.
                        oldestFailedOrder = order;
                        order.putOpt("__creattime", createTime);
                        order.putOpt("__orderid", orderid);
                        order.putOpt("__purchase", purchase);
                        logDebug("当前查询最早验证失败订单,创建时间：" + createTime + ""
                                + orderid + ""
                                + purchase);
                        logDebug("当前查询最早验证失败订单 json:" + order.toString());
                    } catch (Exception e) {
                        logDebug("cursor error:" + e.getLocalizedMessage());
                    }
                }
            }
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                logDebug("cursor.close error:" + e.getLocalizedMessage());
            }
            closeDatabase();
            logDebug("");
            return oldestFailedOrder;
        } catch (Exception e) {
            logDebug("select error:" + e.getLocalizedMessage());
        }
        return null;
    }
}
