/*
 * Plain value types that the ads facade exchanges with the app: the ad kind, how a shown ad ended,
 * revenue, and the layout parameters of a native ad. AdListener gives every event an empty default
 * body, so an implementation overrides only what it handles.
 */
package com.ixtafen.sdkx

import android.view.ViewGroup
import com.ixtafen.tattoo.R

enum class AdType { VIDEO, INTERSTITIAL, BANNER, SPLASH, NATIVE, OTHER }

enum class AdResult { FAIL, COMPLETE, REWARD }

data class AdRevenue(val value: Double, val currencyCode: String)

/** rawInfo is the ad network's own object (a MaxAd for AppLovin). */
data class Ad(
    val type: AdType,
    val networkName: String,
    val adUnitId: String,
    val revenue: AdRevenue? = null,
    val rawInfo: Any? = null,
)

/**
 * Only alignBottom and marginVertical must be given. By default the SDK's own native ad layout is
 * used, matching the parent's width and wrapping its content in height.
 */
data class NativeAdParams(
    val alignBottom: Boolean,
    val marginVertical: Int,
    val layoutId: Int = R.layout.ads_native_ad,
    val marginStart: Int = 0,
    val width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    val height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
)

/** Every callback is optional. */
interface AdListener {
    fun onAdClicked(ad: Ad) {}

    fun onAdClosed(ad: Ad) {}

    fun onAdFailedToLoad(ad: Ad, e: Exception) {}

    fun onAdFailedToShow(ad: Ad, e: Exception) {}

    fun onAdLoaded(ad: Ad) {}

    fun onAdRequest(ad: Ad) {}

    fun onAdRevenue(ad: Ad) {}

    fun onAdRewarded(ad: Ad) {}

    fun onAdShown(ad: Ad) {}
}
