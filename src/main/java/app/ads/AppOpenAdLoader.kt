/*
 * Loads and shows a single AdMob app-open ad and reports each step to the AdListener. loadAd sends
 * at most one request at a time, and the load callback stores the ad with its load time. showAd
 * then either serves the stored ad or starts a reload and reports failure. Dismissal or a show
 * failure drops the ad and starts the next load at once. extendExpiry sets a deadline, and an ad
 * that arrives before it is shown without being asked again.
 */
package app.ads

import android.app.Activity
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Date

class AppOpenAdLoader(
    private val activity: Activity,
    adUnitId: String,
    private val listener: AdListener
) : BaseAdLoader(activity, adUnitId, listener) {
    private val ad: Ad = Ad(AdType.SPLASH, "admob", adUnitId)
    private var loadedAt: Long = 0
    private var appOpenAd: AppOpenAd? = null
    /**
     * Zero means no show is waiting for a load; the load callback clears it once it has used it.
     */
    private var expiresAt: Long = 0
    private var loading: Boolean = false
    private var showing: Boolean = false

    /**
     * For 4 hours the limit is 14,400,000 ms, so an ad loaded 14,399,999 ms ago still counts.
     */
    private fun isLoadedWithin(hours: Long): Boolean {
        val millisecondsInAnHour = 3600000L
        val dateDifference = Date().time - loadedAt
        val expiryDuration = millisecondsInAnHour * hours
        return dateDifference < expiryDuration
    }

    private fun isAvailable(): Boolean {
        return appOpenAd != null && isLoadedWithin(4)
    }

    private fun showAppOpenAd() {
        appOpenAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                appOpenAd = null
                showing = false
                loadAd()
                listener.onAdClosed(ad)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                appOpenAd = null
                showing = false
                loadAd()
                listener.onAdFailedToShow(ad, Exception("errCode:" + adError.code + " msg:" + adError.message))
            }

            override fun onAdShowedFullScreenContent() {
                listener.onAdShown(ad)
            }
        }
        // Set before showing so that a second showAd call during display reports FAIL; both
        // callbacks above clear it.
        showing = true
        appOpenAd!!.show(activity)
    }

    fun extendExpiry(expiryMillis: Long) {
        expiresAt = System.currentTimeMillis() + expiryMillis
    }

    override fun isReady(): Boolean {
        return isAvailable()
    }

    override fun showAd(onResult: ((AdResult) -> Unit)?) {
        if (showing) {
            onResult?.invoke(AdResult.FAIL)
            return
        }

        if (!isAvailable()) {
            loadAd()
            onResult?.invoke(AdResult.FAIL)
            return
        }

        // COMPLETE is reported once display is queued on the UI thread, before the ad has actually
        // appeared.
        onResult?.invoke(AdResult.COMPLETE)
        activity.runOnUiThread { showAppOpenAd() }
    }

    fun loadAd() {
        // Blocks duplicate requests while one is in flight or a fresh ad is held; an ad older than
        // four hours stops counting and is replaced.
        if (loading || isAvailable()) {
            return
        }
        loading = true
        val request: AdRequest = AdRequest.Builder().build()
        AppOpenAd.load(activity, ad.adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                appOpenAd = ad
                loading = false
                loadedAt = Date().time
                // The parameter shadows the field, so the qualified reference passes the loader's
                // Ad.
                listener.onAdLoaded(this@AppOpenAdLoader.ad)
                // A show request made before the deadline is served as soon as the ad arrives.
                if (System.currentTimeMillis() < expiresAt) {
                    // Cleared first so that one deadline serves only one show.
                    expiresAt = 0
                    showAd(null)
                }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                loading = false
                listener.onAdFailedToLoad(this@AppOpenAdLoader.ad, Exception("code:" + loadAdError.code + " msg:" + loadAdError.message))
            }
        })
    }
}
