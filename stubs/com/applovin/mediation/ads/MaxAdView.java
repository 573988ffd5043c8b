// Stand-in for AppLovin MAX's banner view: a plain placeholder that loads, shows and refreshes every 30 s.
package com.applovin.mediation.ads;

import static com.applovin.mediation.StandInMaxAd.LOAD_MILLIS;
import static com.applovin.mediation.StandInMaxAd.MAIN;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.StandInMaxAd;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private static final long REFRESH_MILLIS = 30_000;

    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private final TextView placeholder;
    private final Runnable refresh = this::loadAd;
    private MaxAdRevenueListener revenueListener;
    private MaxAdRequestListener requestListener;
    private MaxAdViewAdListener listener;
    private boolean autoRefresh = true;
    private boolean loading;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
        placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setTextColor(Color.WHITE);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setVisibility(INVISIBLE);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public Object getLocalExtraParameter(String key) {
        return localExtraParameters.get(key);
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setRequestListener(MaxAdRequestListener listener) {
        requestListener = listener;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /** A load shows the placeholder and pays one impression; with auto-refresh on, the next load follows. */
    public void loadAd() {
        MAIN.removeCallbacks(refresh);
        if (loading) return;
        loading = true;
        if (requestListener != null) requestListener.onAdRequestStarted(adUnitId);
        MAIN.postDelayed(() -> {
            loading = false;
            StandInMaxAd ad = new StandInMaxAd(MaxAdFormat.BANNER, adUnitId, null);
            placeholder.setVisibility(VISIBLE);
            if (listener != null) listener.onAdLoaded(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            if (autoRefresh) MAIN.postDelayed(refresh, REFRESH_MILLIS);
        }, LOAD_MILLIS);
    }

    public void startAutoRefresh() {
        if (autoRefresh) return;
        autoRefresh = true;
        if (!loading) MAIN.postDelayed(refresh, REFRESH_MILLIS);
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        MAIN.removeCallbacks(refresh);
    }
}
