// Stand-in support (not an AppLovin MAX class): loading and showing of the MAX full-screen ad stand-ins.
package com.applovin.mediation.ads;

import static com.applovin.mediation.StandInMaxAd.LOAD_MILLIS;
import static com.applovin.mediation.StandInMaxAd.MAIN;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.StandInMaxAd;

/** A load takes LOAD_MILLIS; a show reports displayed, paid revenue, the subclass's extra step, then hidden. */
abstract class FullscreenStandIn {
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdRevenueListener revenueListener;
    private MaxAdRequestListener requestListener;
    MaxAdListener listener;
    private StandInMaxAd loaded;
    private boolean loading;
    private boolean destroyed;

    FullscreenStandIn(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setRequestListener(MaxAdRequestListener listener) {
        requestListener = listener;
    }

    /** Called from any thread; a load already running or an ad already loaded makes it do nothing. */
    public void loadAd() {
        MAIN.post(() -> {
            if (destroyed || loading || loaded != null) return;
            loading = true;
            if (requestListener != null) requestListener.onAdRequestStarted(adUnitId);
            MAIN.postDelayed(() -> {
                loading = false;
                if (destroyed) return;
                loaded = new StandInMaxAd(format, adUnitId, null);
                if (listener != null) listener.onAdLoaded(loaded);
            }, LOAD_MILLIS);
        });
    }

    public boolean isReady() {
        return loaded != null && !destroyed;
    }

    void show() {
        StandInMaxAd ad = loaded;
        loaded = null;
        if (ad == null || destroyed) {
            MAIN.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(StandInMaxAd.notReady(format, adUnitId),
                        StandInMaxAd.notReady(format, adUnitId));
            });
            return;
        }
        MAIN.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
        MAIN.post(() -> {
            if (listener != null) {
                onShown(ad);
                listener.onAdHidden(ad);
            }
        });
    }

    /** Runs between displayed and hidden. */
    void onShown(StandInMaxAd ad) {
    }

    public void destroy() {
        destroyed = true;
        loaded = null;
        listener = null;
        revenueListener = null;
        requestListener = null;
    }
}
