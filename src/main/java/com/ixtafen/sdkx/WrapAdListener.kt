/*
 * Forwards every AdListener callback unchanged to the wrapped listener. A subclass can override
 * only the events it wants to intercept and call super to keep passing them on.
 */
package com.ixtafen.sdkx

/**
 * The delegate is fixed when the object is constructed and is private, so only this class can
 * reassign it.
 */
open class WrapAdListener(private var adListener: AdListener): AdListener {
    override fun onAdClicked(ad: Ad) = adListener.onAdClicked(ad)

    override fun onAdClosed(ad: Ad) = adListener.onAdClosed(ad)

    override fun onAdFailedToLoad(ad: Ad, e: Exception) = adListener.onAdFailedToLoad(ad, e)

    override fun onAdFailedToShow(ad: Ad, e: Exception) = adListener.onAdFailedToShow(ad, e)

    override fun onAdLoaded(ad: Ad) = adListener.onAdLoaded(ad)

    override fun onAdRequest(ad: Ad) = adListener.onAdRequest(ad)

    override fun onAdRevenue(ad: Ad) = adListener.onAdRevenue(ad)

    override fun onAdRewarded(ad: Ad) = adListener.onAdRewarded(ad)

    override fun onAdShown(ad: Ad) = adListener.onAdShown(ad)
}
