// Stand-in support (not an AppLovin MAX class): loading and showing of the MAX full-screen ad stand-ins.
package com.applovin.mediation.ads;

import static com.applovin.mediation.StandInMaxAd.LOAD_MILLIS;
import static com.applovin.mediation.StandInMaxAd.MAIN;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.StandInMaxAd;

/**
 * A load takes LOAD_MILLIS and fails without a network; a show reports displayed, paid revenue, the subclass's
 * extra step, then hidden, or fails when no ad is loaded or the activity is finishing.
 */
abstract class FullscreenStandIn {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Context context;
    private MaxAdRevenueListener revenueListener;
    private MaxAdRequestListener requestListener;
    MaxAdListener listener;
    private StandInMaxAd loaded;
    private boolean loading;
    private boolean destroyed;

    FullscreenStandIn(String adUnitId, MaxAdFormat format, Context context) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.context = context.getApplicationContext();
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
                if (destroyed || listener == null) return;
                if (!StandInMaxAd.online(context)) {
                    listener.onAdLoadFailed(adUnitId, StandInMaxAd.error(format, adUnitId, -1009, "No network"));
                    return;
                }
                // Here every load fills whenever the device is online. The MAX SDK can also fail a
                // load when no network has an ad to serve.
                loaded = new StandInMaxAd(format, adUnitId, null);
                listener.onAdLoaded(loaded);
            }, LOAD_MILLIS);
        });
    }

    public boolean isReady() {
        return loaded != null && !destroyed;
    }

    void show(Activity activity) {
        StandInMaxAd ad = loaded;
        if (ad == null || destroyed || (activity != null && activity.isFinishing())) {
            StandInMaxAd error = ad == null || destroyed
                    ? StandInMaxAd.error(format, adUnitId, -24, "The ad is not ready")
                    : StandInMaxAd.error(format, adUnitId, -5601, "The activity is finishing");
            MAIN.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(ad != null ? ad : error, error);
            });
            return;
        }
        loaded = null;
        // Nothing is put on screen. Displayed, revenue paid and hidden are posted straight away,
        // one after another, so no user ever sees or dismisses an ad.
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
