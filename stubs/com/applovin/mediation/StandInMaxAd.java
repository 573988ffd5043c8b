// Stand-in support (not an AppLovin MAX class): the ads, rewards and errors the MAX stand-ins hand out, and their timing.
package com.applovin.mediation;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.nativeAds.MaxNativeAd;

public final class StandInMaxAd implements MaxAd, MaxReward, MaxError {
    /** How long a load takes. */
    public static final long LOAD_MILLIS = 1000;
    /** Every callback of the MAX stand-ins runs on the main thread, as the SDK's do. */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final MaxAdFormat format;
    private final String adUnitId;
    private final MaxNativeAd nativeAd;
    private final int code;
    private final String message;

    public StandInMaxAd(MaxAdFormat format, String adUnitId, MaxNativeAd nativeAd) {
        this(format, adUnitId, nativeAd, 0, null);
    }

    private StandInMaxAd(MaxAdFormat format, String adUnitId, MaxNativeAd nativeAd, int code, String message) {
        this.format = format;
        this.adUnitId = adUnitId;
        this.nativeAd = nativeAd;
        this.code = code;
        this.message = message;
    }

    /** The error for a show of an ad that has not loaded (the SDK's code -24). */
    public static StandInMaxAd notReady(MaxAdFormat format, String adUnitId) {
        return new StandInMaxAd(format, adUnitId, null, -24, "Attempted to show an ad that is not ready");
    }

    @Override public MaxAdFormat getFormat() { return format; }

    @Override public String getAdUnitId() { return adUnitId; }

    @Override public String getNetworkName() { return "AppLovin"; }

    /** One impression's share of the format's eCPM (USD per thousand impressions). */
    @Override public double getRevenue() {
        double ecpm = format == MaxAdFormat.REWARDED ? 12 : format == MaxAdFormat.INTERSTITIAL ? 8
                : format == MaxAdFormat.APP_OPEN ? 6 : format == MaxAdFormat.NATIVE ? 2 : 0.5;
        return ecpm / 1000;
    }

    @Override public String getPlacement() { return null; }

    @Override public MaxNativeAd getNativeAd() { return nativeAd; }

    @Override public String getLabel() { return ""; }

    @Override public int getAmount() { return 0; }

    @Override public int getCode() { return code; }

    @Override public String getMessage() { return message; }
}
