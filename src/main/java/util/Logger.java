/*
 * Debug messages are checked against GIAPConfig on every call, so flipping that switch takes
 * effect on the next log, while errors skip the check.
 */
package util;

import android.util.Log;

import com.yifants.sdk.purchase.GIAPConfig;

/** Log of the purchase-verification parts: messages while the purchase config's debug switch is on, errors always. */
public class Logger {
    public static void log(String tag, String msg) {
        if (GIAPConfig.isDebugAble()) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
