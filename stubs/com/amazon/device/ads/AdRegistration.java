// Stand-in for Amazon Publisher Services' registration: keeps the app key and settings; bid requests need it.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static volatile String appKey;
    private static boolean testing;
    private static boolean logging;
    private static DTBAdNetworkInfo adNetworkInfo;
    private static String[] mraidVersions = new String[0];
    private static MRAIDPolicy mraidPolicy;

    public static void getInstance(String appKey, Context context) {
        AdRegistration.appKey = appKey;
    }

    public static boolean isInitialized() {
        return appKey != null;
    }

    public static void enableTesting(boolean enabled) {
        // Stored only: in this stub neither test mode nor logging changes any request or result,
        // unlike the real library.
        testing = enabled;
    }

    public static void enableLogging(boolean enabled) {
        logging = enabled;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        adNetworkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidVersions = versions.clone();
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }
}
