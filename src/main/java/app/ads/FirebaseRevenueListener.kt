/*
 * Wraps an AdListener and passes each revenue event on to it first. It then logs an ad_impression
 * event to Firebase Analytics with the MAX network, format name, unit id and revenue value in USD.
 */
package app.ads

import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.ixtafen.ads.log
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.WrapAdListener
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseRevenueListener(
    adListener: AdListener,
    private val firebaseTracker: FirebaseAnalytics
) : WrapAdListener(adListener) {

    override fun onAdRevenue(ad: Ad) {
        super.onAdRevenue(ad)
        // rawInfo must be a MaxAd or null; events without the raw ad or without revenue reach only
        // the wrapped listener.
        val maxAd = ad.rawInfo as MaxAd?
        val adRevenue = ad.revenue
        if (maxAd != null && adRevenue != null) {
            Bundle().apply {
                putString("ad_platform", "appLovin")
                putString("ad_source", maxAd.networkName)
                putString("ad_format", maxAd.format.displayName)
                putString("ad_unit_name", maxAd.adUnitId)
                putDouble(FirebaseAnalytics.Param.VALUE, adRevenue.value)
                putString(FirebaseAnalytics.Param.CURRENCY, "USD")
                // The value is written to the local log before the Firebase event is sent.
                log("aro value:${adRevenue.value}")
                firebaseTracker.logEvent("ad_impression", this)
            }
        }
    }

}
