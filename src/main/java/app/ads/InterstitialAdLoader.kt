/*
 * Wraps one AppLovin MAX interstitial and forwards its SDK events to the AdListener. Before each
 * load it picks the ad unit from price floors. A failed load schedules a retry on the main thread
 * with a growing delay. Closing the ad, or failing to show it, posts a new load. showAd stores the
 * caller's callback, and dispatchResult fires it once when the ad is hidden or fails to display.
 */
package app.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ixtafen.ads.backgroundExecutor
import com.ixtafen.ads.log
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

open class InterstitialAdLoader(
    private val activity: Activity,
    adUnitId: String,
    private val listener: AdListener,
    priceFloors: List<Pair<Double, String>>? = null
) : BaseAdLoader(activity, adUnitId, listener, priceFloors) {
    private var ad: Ad
    /**
     * Computed while price is still 0.0, so it is the first floor's unit, or adUnitId when there
     * are no floors.
     */
    private val initialAdUnitId: String = selectAdUnitId()
    private var interstitialAd: MaxInterstitialAd
    var rewarded: Boolean = false

    init {
        ad = Ad(AdType.INTERSTITIAL, "applovinMax", initialAdUnitId)
        interstitialAd = createInterstitial(initialAdUnitId)
    }

    private fun createInterstitial(adUnitId: String): MaxInterstitialAd {
        val interstitial = MaxInterstitialAd(adUnitId, activity)
        interstitial.setRevenueListener { ad -> listener.onAdRevenue(ad.toSdkAd(ad.revenue)) }
        interstitial.setRequestListener { adUnitId ->
            if (ad.adUnitId != adUnitId) {
                log("interstitial id change, before:${ad.adUnitId} after:$adUnitId")
            }
            // Reports a copy of the current Ad that carries the unit id the SDK actually
            // requested.
            listener.onAdRequest(ad.copy(adUnitId = adUnitId))
        }
        interstitial.setListener(object : MaxAdListener {
            // Held in this listener, so it restarts at retryCount whenever createInterstitial
            // builds a new interstitial.
            private var retryAttempt: Int = retryCount

            override fun onAdLoaded(ad: MaxAd) {
                // After the first successful load, later loads run on the calling thread instead
                // of the background executor.
                runInBackground = false
                retryAttempt = retryCount
                price = ad.revenue
                listener.onAdLoaded(ad.toSdkAd(ad.revenue))
            }

            override fun onAdDisplayed(ad: MaxAd) {
                listener.onAdShown(ad.toSdkAd(ad.revenue))
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                listener.onAdFailedToShow(this@InterstitialAdLoader.ad, Exception("errCode:" + error.code + " msg:" + error.message))
                dispatchResult(AdResult.FAIL)
                mainHandler.post { loadAd() }
            }

            override fun onAdHidden(ad: MaxAd) {
                mainHandler.post { loadAd() }
                listener.onAdClosed(ad.toSdkAd())
                // rewarded is set from outside while the ad is displayed, and reset here so the
                // next show starts unrewarded.
                dispatchResult(if (rewarded) AdResult.REWARD else AdResult.COMPLETE)
                rewarded = false
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                // Exponential backoff (capped exponent) scaled by the error class, plus up to 2 s of jitter.
                val exponent = min(retryLimit, retryAttempt++)
                // Example: if classifyError returns 1, the first failure waits 4 s plus jitter;
                // from the fifth failure on, the exponent stays at 6, giving 64 s.
                val degradationTime: Int = error.classifyError()
                val delayMillis: Long = degradationTime * TimeUnit.SECONDS.toMillis(2.0.pow(exponent).toLong()) + (2000 * Math.random()).toLong()
                mainHandler.postDelayed({ loadAd() }, delayMillis)
                listener.onAdFailedToLoad(this@InterstitialAdLoader.ad, Exception("errCode:" + error.code + " msg:" + error.message))
            }

            override fun onAdClicked(ad: MaxAd) {
                listener.onAdClicked(ad.toSdkAd())
            }
        })
        return interstitial
    }

    fun loadInterstitial() = loadAd()

    open fun loadAd() {
        // Uses the price from the previous load, since the task below resets price only
        // afterwards.
        val adUnitId: String = selectAdUnitId()
        // Recreate the ad object when the price floor selects a different ad unit.
        if (ad.adUnitId != adUnitId) {
            ad = ad.copy(adUnitId = adUnitId)
            // Destroyed before it is replaced; the new instance gets fresh listeners and a fresh
            // retry counter.
            interstitialAd.destroy()
            interstitialAd = createInterstitial(adUnitId)
        }
        val task = {
            price = 0.0
            interstitialAd.loadAd()
        }
        if (runInBackground) {
            backgroundExecutor().execute(task)
        } else {
            task()
        }
        log("interstitial loadAd id:$adUnitId")
    }

    override fun isReady(): Boolean {
        return interstitialAd.isReady
    }

    override fun showAd(onResult: ((AdResult) -> Unit)?) {
        if (isReady()) {
            resultCallback = onResult
            interstitialAd.showAd(activity)
        } else {
            onResult?.invoke(AdResult.FAIL)
        }
    }

    fun copyWith(adUnitId: String? = null, priceFloors: List<Pair<Double, String>>? = null): InterstitialAdLoader {
        // A null or empty id keeps this loader's adUnitId; floors come only from the argument, so
        // the default null leaves the copy without any.
        return InterstitialAdLoader(activity, if (adUnitId.isNullOrEmpty()) this.adUnitId else adUnitId, listener, priceFloors)
    }
}
