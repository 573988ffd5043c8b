// Stand-in for AppLovin MAX's loaded-ad description.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;

public interface MaxAd {
    MaxAdFormat getFormat();

    String getAdUnitId();

    String getNetworkName();

    /** Revenue of one impression in USD. */
    double getRevenue();

    String getPlacement();

    MaxNativeAd getNativeAd();
}
