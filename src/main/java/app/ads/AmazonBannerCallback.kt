/*
 * Hands the outcome of an Amazon bid request to the MAX banner. The Amazon response or error is
 * stored on the banner's current view under its own local extra key, and the MAX load then starts
 * on the main thread.
 */
package app.ads

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.ixtafen.ads.runOnMainThread

/**
 * 亚马逊Banner广告加载回调，将结果交给MAX横幅后再加载
 */
internal class AmazonBannerCallback(private val bannerAd: BannerAd) : DTBAdCallback {

    override fun onFailure(error: AdError) {
        // With no current view, the Amazon result is dropped and no MAX load starts.
        bannerAd.getCurrentView()?.let { bannerView ->
            runOnMainThread {
                bannerView.setLocalExtraParameter("amazon_ad_error", error)
                bannerView.loadAd()
            }
        }
    }

    override fun onSuccess(response: DTBAdResponse) {
        bannerAd.getCurrentView()?.let { bannerView ->
            runOnMainThread {
                bannerView.setLocalExtraParameter("amazon_ad_response", response)
                bannerView.loadAd()
            }
        }
    }

}
