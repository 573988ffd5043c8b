/*
 * Caches the Adjust device id and reads the AppsFlyer id by reflection, so this code compiles and
 * runs whether or not the AppsFlyer SDK is in the app.
 */
package util;

import android.content.Context;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;

/** The attribution ids sent with a purchase. */
public class AdIdUtil {
    private static volatile String adjustId;

    public static void initAdjustId() {
        adjustId = Adjust.getAdid();
    }

    /** The Adjust device id; read again from Adjust while it is not known yet. */
    public static String getAdjustId() {
        // A null or empty cache triggers another read, so callers retry on every call until Adjust
        // returns a value, which is then kept.
        if (TextUtils.isEmpty(adjustId)) {
            adjustId = Adjust.getAdid();
        }
        return adjustId;
    }

    public static boolean isAdjustIdEmpty() {
        return TextUtils.isEmpty(getAdjustId());
    }

    /** The AppsFlyer id when the AppsFlyer SDK is in the app, else null. */
    public static String getAppsFlyerId(Context context) {
        try {
            // A missing class, a missing method or a failing call all end in null, and this id is
            // never cached.
            Class<?> lib = Class.forName("com.appsflyer.AppsFlyerLib");
            Object instance = lib.getMethod("getInstance").invoke(null);
            return (String) lib.getMethod("getAppsFlyerUID", Context.class).invoke(instance, context);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
