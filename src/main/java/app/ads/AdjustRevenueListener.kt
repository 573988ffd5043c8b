/*
 * Wraps another AdListener and passes each revenue event on to it first. It then reports the
 * impression to Adjust as AppLovin MAX revenue in USD, with network, unit and placement.
 */
package app.ads

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.applovin.mediation.MaxAd
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.WrapAdListener

class AdjustRevenueListener(adListener: AdListener) : WrapAdListener(adListener) {

    override fun onAdRevenue(ad: Ad) {
        super.onAdRevenue(ad)
        // The cast expects rawInfo to be a MaxAd or null; any other type throws here, after the
        // wrapped listener has already received the event.
        val maxAd: MaxAd? = ad.rawInfo as MaxAd?
        val adRevenue = ad.revenue
        // Without the raw MAX ad or a revenue value, nothing is sent to Adjust.
        if (maxAd != null && adRevenue != null) {
            AdjustAdRevenue(AdjustConfig.AD_REVENUE_APPLOVIN_MAX).apply {
                setRevenue(adRevenue.value, "USD")
                setAdRevenueNetwork(maxAd.networkName)
                setAdRevenueUnit(maxAd.adUnitId)
                setAdRevenuePlacement(maxAd.placement)

                Adjust.trackAdRevenue(this)
            }
        }
    }

}
