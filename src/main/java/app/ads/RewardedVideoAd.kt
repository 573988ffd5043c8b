/*
 * Loads and shows AppLovin MAX rewarded ads for an ad unit chosen by selectAdUnitId, and forwards
 * every SDK event to an AdListener. loadRewarded checks that choice again on each call. When it
 * changes, the old MaxRewardedAd is destroyed and a new one is built with the same listeners. A
 * closed ad or a display failure triggers a reload, and a load failure triggers a reload after an
 * exponential backoff. showAd stores the caller's callback, and dispatchResult later reports
 * REWARD, COMPLETE or FAIL. The first successful load ever saves an eCPM to preferences and to a
 * user property.
 */
package app.ads

import android.app.Activity
import androidx.core.content.edit
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ixtafen.ads.backgroundExecutor
import com.ixtafen.ads.log
import com.ixtafen.ads.prefs
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.EventEndPoint
import java.util.concurrent.TimeUnit
import kotlin.math.pow

internal class RewardedVideoAd(private val activity: Activity, adUnitId: String, private val listener: AdListener, priceFloors: List<PriceFloor>? = null) : BaseAdLoader(activity, adUnitId, listener, priceFloors) {
    private var initialAdUnitId = selectAdUnitId()

    private var ad = Ad(AdType.VIDEO, "applovinMax", initialAdUnitId)

    private var rewardedAd = createRewardedAd(initialAdUnitId)

    /**
     * An empty or null id falls back to the current adUnitId. Price floors are not carried over:
     * an omitted value passes null.
     */
    fun copy(adUnitId: String? = null, priceFloors: List<PriceFloor>? = null) = RewardedVideoAd(activity, adUnitId.takeIf { !it.isNullOrEmpty() } ?: this.adUnitId, listener, priceFloors)

    /**
     * Already true if an earlier run stored the key, so the eCPM is written at most once across
     * launches.
     */
    private var hasEcpm = prefs(activity).contains("sdkx_ecpm_1")

    private fun createRewardedAd(adUnitId: String): MaxRewardedAd {
        val ad = MaxRewardedAd.getInstance(adUnitId, activity)
        ad.setRevenueListener {
            listener.onAdRevenue(it.toSdkAd(it.revenue))
        }
        ad.setRequestListener {
            if (this.ad.adUnitId != it) {
                log("video id change, before:${this.ad.adUnitId} after:$it")
            }
            listener.onAdRequest(this.ad.copy(adUnitId = it))
        }
        ad.setListener(object : MaxRewardedAdListener {
            private var attempts = retryCount

            // Set by onUserRewarded and read and reset in onAdHidden, so closing after a reward
            // yields REWARD and closing without one yields COMPLETE.
            private var hasReward = false

            /**
             * Ad is loaded and ready to be displayed.
             */
            override fun onAdLoaded(maxAd: MaxAd) {
                // After the first load succeeds, later fetches run on the calling thread rather
                // than on backgroundExecutor.
                runInBackground = false
                attempts = retryCount
                price = maxAd.revenue
                listener.onAdLoaded(maxAd.toSdkAd(maxAd.revenue))
                if (!hasEcpm) {
                    hasEcpm = true
                    // eCPM is revenue per thousand impressions, so a revenue of 0.0025 is stored
                    // as 2.5.
                    val ecpm = maxAd.revenue.toFloat() * 1000
                    prefs(activity).edit {
                        putFloat("sdkx_ecpm_1", ecpm)
                    }
                    SdkXAdapter.setUserProperty(EventEndPoint.YF, "ecpm_1", ecpm)
                }
            }

            /**
             * Ad failed to load.
             */
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                // The backoff is 2^min(retryLimit, attempts) seconds times classifyError(), plus
                // up to 2 s of jitter. With attempts 2 and a factor of 1, the reload waits 4000 ms
                // plus 0–2000 ms. Each failure queues its own reload.
                val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(minOf(retryLimit, attempts++)).toLong()) * error.classifyError() + (2000 * Math.random()).toLong()
                mainHandler.postDelayed({
                    loadRewarded()
                }, delayMillis)
                val errText = "errCode:${error.code} msg:${error.message}"
                listener.onAdFailedToLoad(this@RewardedVideoAd.ad, Exception(errText))
            }

            /**
             * Ad failed to display.
             */
            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                val errText = "errCode:${error.code} msg:${error.message}"
                listener.onAdFailedToShow(this@RewardedVideoAd.ad, Exception(errText))
                // The pending show callback gets FAIL before a fresh load is queued.
                dispatchResult(AdResult.FAIL)
                mainHandler.post {
                    loadRewarded()
                }
            }

            /**
             * Ad displayed.
             */
            override fun onAdDisplayed(maxAd: MaxAd) {
                listener.onAdShown(maxAd.toSdkAd(maxAd.revenue))
            }

            /**
             * Ad hidden.
             */
            override fun onAdHidden(maxAd: MaxAd) {
                mainHandler.post {
                    loadRewarded()
                }
                listener.onAdClosed(maxAd.toSdkAd())
                dispatchResult(if (hasReward) AdResult.REWARD else AdResult.COMPLETE)
                hasReward = false
            }

            /**
             * Ad clicked.
             */
            override fun onAdClicked(maxAd: MaxAd) {
                listener.onAdClicked(maxAd.toSdkAd())
            }

            override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
                listener.onAdRewarded(maxAd.toSdkAd())
                hasReward = true
            }
        })
        return ad
    }

    fun loadRewarded() {
        val adUnitId = selectAdUnitId()
        // The old instance is destroyed before the replacement takes its place, so only one
        // rewarded ad per RewardedVideoAd stays live.
        if (ad.adUnitId != adUnitId) {
            ad = ad.copy(adUnitId = adUnitId)
            rewardedAd.destroy()
            rewardedAd = createRewardedAd(adUnitId)
        }
        // The price is reset before each fetch so it only ever holds the revenue of the most
        // recently loaded ad.
        val fetchBlock = {
            price = 0.0
            rewardedAd.loadAd()
        }
        if (runInBackground) {
            backgroundExecutor().execute(fetchBlock)
        } else {
            fetchBlock()
        }
        log("video loadAd id:$adUnitId")
    }

    override fun isReady() = rewardedAd.isReady

    override fun showAd(result: ((AdResult) -> Unit)?) {
        // When the ad is not ready, the callback gets FAIL at once and is not stored.
        if (isReady()) {
            resultCallback = result
            rewardedAd.showAd(activity)
        } else {
            result?.invoke(AdResult.FAIL)
        }
    }

}
