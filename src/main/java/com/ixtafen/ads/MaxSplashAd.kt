/*
 * Wraps an AppLovin MAX app-open ad as a splash ad and forwards its load, show, click, revenue and
 * request events to the AdListener. Init wires the listeners, starts the first load and registers
 * with the process lifecycle. Every hide or failed load starts a new load at once. The loading
 * flag keeps requestLoad from stacking loads.
 */
package com.ixtafen.ads

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.ads.BaseAdLoader
import app.ads.toSdkAd
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType

class MaxSplashAd(
    private val activity: Activity,
    adUnitId: String,
    private val listener: AdListener
) : BaseAdLoader(activity, adUnitId, listener), LifecycleEventObserver {
    /**
     * Template reported on load and show failures; request events copy it with the unit id that
     * the SDK reports.
     */
    private val adInfo = Ad(AdType.SPLASH, "applovinMax", adUnitId)
    private val appOpenAd: MaxAppOpenAd
    /**
     * True while a load is thought to be in flight; it starts true because init calls loadAd.
     */
    private var loading = true
    private var showOnResume = false
    /**
     * Deadline in epoch millis, where 0 means no pending show. Example: scheduleExpiry(3000) at
     * t=1000 makes a load that completes before t=4000 show immediately.
     */
    private var expireTime = 0L

    init {
        val ad = MaxAppOpenAd(adUnitId, activity.applicationContext)
        ad.setRevenueListener {
            listener.onAdRevenue(it.toSdkAd(it.revenue))
        }
        ad.setRequestListener {
            listener.onAdRequest(adInfo.copy(adUnitId = it))
        }
        ad.setListener(object : MaxAdListener {
            override fun onAdLoaded(maxAd: MaxAd) {
                loading = false
                listener.onAdLoaded(maxAd.toSdkAd(maxAd.revenue))
                if (System.currentTimeMillis() < expireTime) {
                    // Reset to 0 so that one schedule produces at most one show.
                    expireTime = 0
                    showAd()
                }
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                listener.onAdFailedToLoad(adInfo, Exception("errCode:${error.code} msg:${error.message}"))
                loading = true
                ad.loadAd()
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                listener.onAdShown(maxAd.toSdkAd(maxAd.revenue))
            }

            override fun onAdHidden(maxAd: MaxAd) {
                listener.onAdClosed(maxAd.toSdkAd())
                loading = true
                ad.loadAd()
            }

            override fun onAdClicked(maxAd: MaxAd) {
                listener.onAdClicked(maxAd.toSdkAd())
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                listener.onAdFailedToShow(adInfo, Exception("errCode:${error.code} msg:${error.message}"))
                // Setting loading to false lets the next requestLoad start a fresh load.
                loading = false
            }

        })
        ad.loadAd()
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        appOpenAd = ad
    }

    fun scheduleExpiry(delayMillis: Long) {
        expireTime = System.currentTimeMillis() + delayMillis
    }

    override fun isReady(): Boolean = appOpenAd.isReady

    override fun showAd(onResult: ((AdResult) -> Unit)?) {
        // When the ad is not ready the caller gets FAIL and a load is requested; requestLoad does
        // nothing if a load is already running.
        if (!isReady()) {
            onResult?.invoke(AdResult.FAIL)
            requestLoad()
            return
        }
        // COMPLETE is reported before showing, and the show itself is posted to the UI thread.
        onResult?.invoke(AdResult.COMPLETE)
        activity.runOnUiThread { appOpenAd.showAd() }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Reacts to ON_START rather than ON_RESUME; ON_STOP arms the show for the next start.
        if (event == Lifecycle.Event.ON_START) {
            if (showOnResume) {
                if (skipNextSplash) {
                    skipNextSplash = false
                } else {
                    showAd()
                }
            }
            showOnResume = false
        } else if (event == Lifecycle.Event.ON_STOP) {
            showOnResume = true
        }
    }

    fun requestLoad() {
        if (!loading) {
            appOpenAd.loadAd()
            loading = true
        }
    }
}
