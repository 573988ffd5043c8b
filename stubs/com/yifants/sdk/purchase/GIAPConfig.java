// Replacement for the yifants purchase SDK's config (not served): the product kinds and the settings the verifiers read.
package com.yifants.sdk.purchase;

public final class GIAPConfig {
    /** Product kinds, as the app passes them: its Purchase.Type names lowercased. */
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";

    private static final String VERSION = "1.0";
    /** How long an order may stay "pending" at the verify server before it is closed as failed. */
    private static final long MAX_VERIFY_TIME_MS = 60000;

    private static volatile boolean debugAble;

    private GIAPConfig() {
    }

    public static void setDebugAble(boolean debugAble) {
        GIAPConfig.debugAble = debugAble;
    }

    public static boolean isDebugAble() {
        return debugAble;
    }

    public static String getVersion() {
        return VERSION;
    }

    /** The app reports purchases with their Adjust and Google advertising ids; it has no AppsFlyer. */
    public static boolean isCheckAdjustId() {
        return true;
    }

    public static boolean isCheckGoogleId() {
        return true;
    }

    public static boolean isCheckAppsFlyerId() {
        return false;
    }

    /** One-time products are acknowledged by the app, not consumed. */
    public static boolean canAutoConsume() {
        return false;
    }

    public static long getMaxVerifyTime() {
        return MAX_VERIFY_TIME_MS;
    }
}
