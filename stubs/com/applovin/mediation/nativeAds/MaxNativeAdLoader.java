// Stand-in for AppLovin MAX's native-ad loader: loads succeed with placeholder assets; render fills the view and pays one impression.
package com.applovin.mediation.nativeAds;

import static com.applovin.mediation.StandInMaxAd.LOAD_MILLIS;
import static com.applovin.mediation.StandInMaxAd.MAIN;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.StandInMaxAd;

import java.util.HashSet;
import java.util.Set;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private final Set<MaxAd> destroyed = new HashSet<>();
    private MaxAdRevenueListener revenueListener;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        MAIN.postDelayed(() -> {
            MaxNativeAd assets = new MaxNativeAd("Sponsored", "An ad placeholder", "Open", null);
            if (listener != null) listener.onNativeAdLoaded(null, new StandInMaxAd(MaxAdFormat.NATIVE, adUnitId, assets));
        }, LOAD_MILLIS);
    }

    public boolean render(MaxNativeAdView view, MaxAd ad) {
        if (destroyed.contains(ad) || ad.getNativeAd() == null) return false;
        MaxNativeAd assets = ad.getNativeAd();
        setText(view, view.binder.titleTextViewId, assets.getTitle());
        setText(view, view.binder.bodyTextViewId, assets.getBody());
        setText(view, view.binder.callToActionButtonId, assets.getCallToAction());
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        return true;
    }

    private static void setText(View root, int id, String text) {
        View view = id == 0 ? null : root.findViewById(id);
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    public void destroy(MaxAd ad) {
        destroyed.add(ad);
    }
}
