// Stand-in for AppLovin MAX's ad formats, with their sizes in dp.
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", "Banner", 320, 50);
    public static final MaxAdFormat LEADER = new MaxAdFormat("LEADER", "Leader", 728, 90);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", "Interstitial", 0, 0);
    public static final MaxAdFormat APP_OPEN = new MaxAdFormat("APPOPEN", "App Open", 0, 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", "Rewarded", 0, 0);
    public static final MaxAdFormat REWARDED_INTERSTITIAL = new MaxAdFormat("REWARDED_INTER", "Rewarded Interstitial", 0, 0);
    public static final MaxAdFormat NATIVE = new MaxAdFormat("NATIVE", "Native", 0, 0);

    private final String label;
    private final String displayName;
    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(String label, String displayName, int width, int height) {
        this.label = label;
        this.displayName = displayName;
        this.size = new AppLovinSdkUtils.Size(width, height);
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return displayName;
    }

    public AppLovinSdkUtils.Size getSize() {
        return size;
    }

    /** Banners span the screen's width; their height grows on tablets. */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        if (this != BANNER && this != LEADER) return size;
        // The height is fixed at 50 dp, or 90 dp on tablets and for LEADER. The MAX SDK works out
        // an adaptive banner height from the width instead.
        int height = this == LEADER || AppLovinSdkUtils.isTablet(context) ? 90 : 50;
        return new AppLovinSdkUtils.Size(context.getResources().getConfiguration().screenWidthDp, height);
    }

    @Override
    public String toString() {
        return "MaxAdFormat{label=" + label + "}";
    }
}
