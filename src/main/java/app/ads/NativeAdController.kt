/*
 * Loads AppLovin MAX native ads for one activity and shows the held ad in a full-screen overlay
 * added to the activity's content. loadAd creates the overlay and requests an ad unless a request
 * is already in flight. The loader's listener keeps the newest ad and reports events to the
 * AdListener. showAd places one reused MaxNativeAdView according to NativeAdParams, and dismiss
 * empties the overlay and loads again.
 */
package app.ads

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdRevenue
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.NativeAdParams

class NativeAdController(
    private val activity: Activity,
    adUnitId: String,
    private val listener: AdListener
) : BaseAdLoader(activity, adUnitId, listener) {
    private val adInfo = Ad(AdType.NATIVE, "applovinMax", adUnitId)
    private val loader: MaxNativeAdLoader = MaxNativeAdLoader(adUnitId, activity).apply {
        setRevenueListener { reportRevenue(it) }
        setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdClicked(ad: MaxAd) {
                listener.onAdClicked(ad.toSdkAd())
            }

            override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                listener.onAdLoaded(ad.toSdkAd())
                // The previous ad is destroyed before the new one is kept, so at most one loaded
                // MaxAd is held.
                loadedAd?.let { loader.destroy(it) }
                loadedAd = ad
                adLoading = false
            }

            override fun onNativeAdExpired(ad: MaxAd) {
                // An expired ad is dropped only while the rendered view is absent or detached, so
                // an ad on screen stays; isReady then reports false and starts a new load.
                if (loadedAd != null && nativeAdView?.parent == null) {
                    loader.destroy(loadedAd!!)
                    loadedAd = null
                }
            }

            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                // Clearing the flag lets a later loadAd or isReady retry; the failure is reported
                // with adInfo because the loader gives no MaxAd here.
                adLoading = false
                listener.onAdFailedToLoad(adInfo, Exception("errCode:${error.code} msg:${error.message}"))
            }
        })
    }
    private var loadedAd: MaxAd? = null
    private var adLoading: Boolean = false//标记广告是否正在加载，防止重复调用加载
    private var container: ViewGroup? = null
    /**
     * Reused across showAd calls and filled from an ad only when first created; later calls just
     * reposition it.
     */
    private var nativeAdView: MaxNativeAdView? = null


    /**
     * The ad and the view are dropped only when an ad is held, but the overlay is always emptied
     * and hidden; dismiss runs this on the UI thread.
     */
    private fun resetAd() {
        if (loadedAd != null) {
            loader.destroy(loadedAd!!)
            loadedAd = null
            nativeAdView = null
        }
        container?.removeAllViews()
        container?.setVisibility(View.GONE)
    }

    private fun addContainer() {
        activity.addContentView(container, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    private fun reportRevenue(ad: MaxAd) {
        listener.onAdRevenue(ad.toSdkAd().copy(revenue = AdRevenue(ad.revenue, "USD")))
    }

    private fun renderAd(params: NativeAdParams, ad: MaxAd) {
        container?.run container@{
            setVisibility(View.VISIBLE)
            bringToFront()

            val isAlignBottom = params.alignBottom
            if (nativeAdView == null) {
                nativeAdView = createNativeAdView(params.layoutId)
                nativeAdView?.findViewById<View>(if (ad.nativeAd?.starRating == null) ResIds.body else ResIds.starRating)
                    ?.setVisibility(View.VISIBLE)
                loader.render(nativeAdView!!, ad)
            }
            // Only the first attach reports onAdShown; once the view is in the overlay, its params
            // are rewritten, so repeated showAd calls move or resize it without another show
            // event.
            val lp = if (nativeAdView?.parent == null) {
                val l = FrameLayout.LayoutParams(params.width, params.height).also {
                    // With marginStart 0, the ad is centred horizontally at the bottom or top
                    // according to alignBottom; any other marginStart pins it top-left. Example:
                    // alignBottom true, marginStart 0, marginVertical 24 gives
                    // BOTTOM|CENTER_HORIZONTAL with bottomMargin 24.
                    it.gravity = if (params.marginStart == 0) if (isAlignBottom) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.TOP or Gravity.CENTER_HORIZONTAL else Gravity.TOP or Gravity.LEFT
                    if (isAlignBottom) {
                        it.bottomMargin = params.marginVertical
                    } else {
                        it.topMargin = params.marginVertical
                    }
                    it.leftMargin = params.marginStart
                    addView(nativeAdView, it)
                }
                listener.onAdShown(ad.toSdkAd())
                l
            } else {
                val l = nativeAdView!!.layoutParams as FrameLayout.LayoutParams
                l.gravity = if (params.marginStart == 0) if (isAlignBottom) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.TOP or Gravity.CENTER_HORIZONTAL else Gravity.TOP or Gravity.LEFT
                if (isAlignBottom) {
                    // Both vertical margins are set because the old params may still hold a margin
                    // from the opposite alignment.
                    l.topMargin = 0
                    l.bottomMargin = params.marginVertical
                } else {
                    l.topMargin = params.marginVertical
                    l.bottomMargin = 0
                }
                l.leftMargin = params.marginStart
                l.width = params.width
                l.height = params.height
                l
            }
            nativeAdView!!.setLayoutParams(lp)
        }
    }

    private fun createNativeAdView(layoutId: Int): MaxNativeAdView {
        val binder = MaxNativeAdViewBinder.Builder(layoutId)
            .setTitleTextViewId(ResIds.title)
            .setBodyTextViewId(ResIds.body)
            .setIconImageViewId(ResIds.icon)
            .setStarRatingContentViewGroupId(ResIds.starRating)
            .setMediaContentViewGroupId(ResIds.media)
            .setOptionsContentViewGroupId(ResIds.options)
            .setCallToActionButtonId(ResIds.callToAction)
            .build()
        return MaxNativeAdView(binder, activity)
    }

    /***
     * 加载广告
     */
    fun loadAd() {
        if (container == null) {
            // The overlay is created at once so later calls see it, but it is attached through
            // mainHandler because views are added on the UI thread.
            container = FrameLayout(activity).also {
                it.setVisibility(View.GONE)
            }
            mainHandler.post {
                addContainer()
            }
        }
        // The flag blocks a second request while one is in flight; only the load or failure
        // callback clears it.
        if (!adLoading) {
            adLoading = true
            loader.loadAd()
        }
    }

    /***
     * 显示广告
     */
    fun showAd(params: NativeAdParams) {
        if (isReady()) {
            // The ad is captured before posting, so the UI task renders this ad even if a callback
            // replaces loadedAd in the meantime.
            val ad = loadedAd!!
            activity.runOnUiThread {
                renderAd(params, ad)
            }
        }
    }

    ///广告是否准备就绪
    override fun isReady(): Boolean {
        val isLoaded = loadedAd != null
        if (!isLoaded) {
            loadAd()
        }
        return isLoaded
    }

    override fun showAd(onResult: ((AdResult) -> Unit)?) {
        // Uses NativeAdParams(true, 0); the result callback is never invoked.
        showAd(NativeAdParams(true, 0))
    }

    ///关闭广告
    fun dismiss() {
        // onAdClosed fires only when an ad is held; the reset is posted to the UI thread, while
        // the reload starts at once on the calling thread.
        loadedAd?.let { listener.onAdClosed(it.toSdkAd()) }
        activity.runOnUiThread { resetAd() }
        loadAd()//重新加载广告
    }

}
