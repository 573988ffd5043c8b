/*
 * Shows a single adaptive AppLovin MAX banner over the host activity's content and forwards its
 * events to an AdListener. showAd creates the MaxAdView lazily, attaches it with addContentView,
 * applies the stored gravity and starts auto refresh. refresh hands loading to an
 * AmazonBannerLoader when one exists and otherwise to the view itself. Load and display failures
 * re-run refresh after an exponential backoff, with at most one retry pending. In single-activity
 * mode dismiss only hides the view; otherwise it detaches and drops it, so the next showAd builds
 * a fresh view in whatever activity is current.
 */
package app.ads

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.updateLayoutParams
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.ixtafen.ads.getConfigValue
import com.ixtafen.ads.getCurrentActivity
import com.ixtafen.ads.log
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.pow

internal class BannerAd(private val activity: Activity, adUnitId: String, amazonSlotId: String?, isLeader: Boolean, private val listener: AdListener
) : BaseAdLoader(activity, adUnitId, listener) {
    /**
     * The config value, parsed as a boolean, picks the mode: one view kept for the whole lifetime,
     * or a view rebuilt per current activity.
     */
    private val singleActivity = getConfigValue("sdkX_single_activity").toBoolean()

    /**
     * Only built when an Amazon slot id is given. It then takes over loading in refresh().
     */
    private var amazonLoader = amazonSlotId?.let { AmazonBannerLoader(it, isLeader) }
    private val adInfo = Ad(AdType.BANNER, "applovinMax", adUnitId)
    private val viewRef = AtomicReference<MaxAdView?>()
    /**
     * In single-activity mode the view is built during construction, attached to
     * getCurrentActivity() rather than the constructor's activity.
     */
    private var adView: MaxAdView? = if (singleActivity) createAdView() else null
    private var gravity = Gravity.BOTTOM or Gravity.CENTER
    private var retryTask: Runnable? = null

    /**
     * Height is the adaptive banner height in dp converted to pixels, and the width fills the
     * parent. The view is also stored in viewRef so getCurrentView can return it from any thread.
     */
    private fun createAdView(activity: Activity = getCurrentActivity()): MaxAdView {
        loaded = false
        val adView = MaxAdView(adInfo.adUnitId, activity)
        val height = AppLovinSdkUtils.dpToPx(activity, MaxAdFormat.BANNER.getAdaptiveSize(activity).height)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            height
        )
        params.gravity = gravity
        adView.layoutParams = params
        adView.setExtraParameter("adaptive_banner", "true")
        // Impressions are reported from the revenue callback as well, since onAdDisplayed does
        // nothing.
        adView.setRevenueListener {
            listener.onAdShown(it.toSdkAd(it.revenue))
            listener.onAdRevenue(it.toSdkAd(it.revenue))
        }
        adView.setRequestListener {
            listener.onAdRequest(adInfo.copy(adUnitId = it))
        }
        adView.setListener(object : MaxAdViewAdListener {
            // The backoff counter belongs to this view's listener, so a newly built view starts
            // again from retryCount.
            private var attempts = retryCount
            override fun onAdLoaded(ad: MaxAd) {
                attempts = retryCount
                loaded = true
                listener.onAdLoaded(ad.toSdkAd(ad.revenue))
            }

            override fun onAdDisplayed(ad: MaxAd) {
            }

            override fun onAdHidden(ad: MaxAd) {
                mainHandler.post {
                    refresh()
                }
                listener.onAdClosed(ad.toSdkAd())
            }

            override fun onAdClicked(maxAd: MaxAd) {
                listener.onAdClicked(maxAd.toSdkAd())
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                scheduleRetry(error)
                val errText = "errCode:${error.code} msg:${error.message}"
                listener.onAdFailedToLoad(adInfo, Exception(errText))
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                scheduleRetry(error)
                val errText = "errCode:${error.code} msg:${error.message}"
                listener.onAdFailedToShow(adInfo, Exception(errText))
            }

            private fun scheduleRetry(error: MaxError) {
                // The delay is 2^min(retryLimit, attempts) seconds times classifyError(), plus up
                // to 2 s of random jitter. attempts++ uses the old value. For example, with
                // attempts 3, retryLimit 5 and a factor of 1, the wait is 8000 ms plus 0–2000 ms.
                val delay = TimeUnit.SECONDS.toMillis(2.0.pow(minOf(retryLimit, attempts++)).toLong()) * error.classifyError() + (2000 * Math.random()).toLong()
                // Removing the earlier runnable keeps at most one retry queued on mainHandler.
                retryTask?.let { mainHandler.removeCallbacks(it) }
                val retry = Runnable {
                    refresh()
                    retryTask = null
                }
                mainHandler.postDelayed(retry, delay)
                retryTask = retry
            }

            override fun onAdExpanded(maxAd: MaxAd) {

            }

            override fun onAdCollapsed(maxAd: MaxAd) {

            }
        })
        viewRef.set(adView)
        return adView
    }

    /**
     * Reset whenever a view is built and set on each successful load; isReady returns it.
     */
    private var loaded = false
    private fun canShow(): Boolean = true

    fun getCurrentView() = viewRef.get()

    /**
     * viewRef is cleared at once on the calling thread, while the view teardown runs on the UI
     * thread. Clearing the listeners and nulling adView stops callbacks from the old view and
     * makes showAd build a new one.
     */
    fun dismiss() {
        if (singleActivity) {
            activity.runOnUiThread {
                adView?.visibility = View.GONE
                adView?.stopAutoRefresh()
            }
        } else {
            if (adView != null) {
                viewRef.set(null)
                activity.runOnUiThread {
                    retryTask?.let {
                        mainHandler.removeCallbacks(it)
                        retryTask = null
                    }
                    adView?.let { view ->
                        view.stopAutoRefresh()
                        (view.parent as ViewGroup?)?.removeView(view)
                        view.setListener(null)
                        view.setRevenueListener(null)
                    }
                    adView = null
                }
            }
        }
    }

    fun refresh() {
        adView?.let {
            // The view's own loadAd runs when there is no amazonLoader or when loadBanner returns
            // null.
            amazonLoader?.loadBanner(this) ?: it.loadAd()
        }
    }

    fun setGravity(gravity: Int) {
        val newGravity = gravity or Gravity.CENTER
        // apply returns its receiver, the old gravity, so the comparison is old against new, even
        // though the field is already updated inside the block.
        val changed = newGravity != this.gravity.apply {
            this@BannerAd.gravity = newGravity
        }
        showAd {
            val requestFailed = it == AdResult.FAIL
            // The layout params are updated here only when the gravity changed and showAd reported
            // FAIL.
            if (!changed || !requestFailed) {
                return@showAd
            }
            if (adView != null) {
                activity.runOnUiThread {
                    adView!!.updateLayoutParams<FrameLayout.LayoutParams> {
                        this.gravity = this@BannerAd.gravity
                    }
                }
            }
        }
    }

    override fun isReady() = loaded
    /**
     * The result is sent right away, before the posted UI work has run. Gravity is read before
     * posting, so the view gets the value set at call time.
     */
    override fun showAd(result: ((AdResult) -> Unit)?) {
        if (canShow()) {
            val hostActivity = if (singleActivity) activity else getCurrentActivity()
            val newGravity = gravity
            hostActivity.runOnUiThread {
                // A newly built view is stored and then loaded at once through refresh, because
                // auto refresh alone does not give a first ad.
                val adView = this.adView ?: createAdView().also {
                    this.adView = it
                    refresh()
                }
                val params = adView.layoutParams as FrameLayout.LayoutParams
                if (adView.parent == null) {
                    params.gravity = newGravity
                    hostActivity.addContentView(
                        adView,
                        params
                    )
                    adView.bringToFront()
                    log("banner attach")
                }
                // This reapplies gravity to a view that was already attached, so setting
                // layoutParams again makes it lay out anew.
                if (params.gravity != newGravity) {
                    params.gravity = newGravity
                    adView.layoutParams = params
                }
                adView.visibility = View.VISIBLE
                adView.bringToFront()
                adView.startAutoRefresh()
            }
            result?.invoke(AdResult.COMPLETE)
        } else {
            result?.invoke(AdResult.FAIL)
        }
    }

}
