/*
 * Shows an interstitial when the whole app process comes back to the foreground after being
 * stopped. The constructor registers it with the process lifecycle. ON_STOP arms a flag and starts
 * the single load. The next ON_RESUME uses up that flag and either shows the ad or only clears
 * skipNextSplash.
 */
package com.ixtafen.ads

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.ads.InterstitialAdLoader
import com.ixtafen.sdkx.AdListener

/**
 * 热启动广告
 */
class HotSplashAd(activity: Activity, adUnitId: String, listener: AdListener)
    : InterstitialAdLoader(activity, adUnitId, listener), LifecycleEventObserver {

    /**
     * Only ON_STOP sets this, so a resume that has no stop before it, such as the first launch,
     * shows nothing.
     */
    private var showOnResume = false
    private var adRequested = false

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * ON_STOP arms one show for the next process resume. adRequested is never reset, so loadAd
     * runs at most once for this instance.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                showOnResume = true
                if (!adRequested) {
                    adRequested = true
                    loadAd()
                }
            }
            Lifecycle.Event.ON_RESUME -> {
                if (showOnResume) {
                    if (skipNextSplash) {
                        skipNextSplash = false
                    } else {
                        showAd()
                    }
                }
                showOnResume = false
            }
            else -> {}
        }
    }
}
