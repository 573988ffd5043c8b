/*
 * The ads interface behind the top-level ads property. showAd's result callback may be omitted,
 * and then it is null.
 */
package com.ixtafen.sdkx

import android.app.Activity

interface AdsComponent {
    fun disableAd(type: AdType?)

    fun getBannerHeight(): Int

    fun hasAd(type: AdType): Boolean

    fun hideBanner()

    fun hideNative()

    fun setAdListener(adListener: AdListener)

    fun showAd(type: AdType, adResult: ((AdResult) -> Unit)? = null)

    fun showBanner(gravity: Int)

    fun showDebugger(activity: Activity)

    fun showNative(params: NativeAdParams)

    fun skipSplashAdOnce()
}
