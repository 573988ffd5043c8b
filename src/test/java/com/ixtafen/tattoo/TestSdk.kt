package com.ixtafen.tattoo

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.ixtafen.sdkx.*

/** Interim sdkX / ads components for the screen tests, recording the calls they get. */
@OptIn(InternalApi::class)
object TestSdk : SdkXComponent, AdsComponent {
    val calls = mutableListOf<String>()
    var launchCallback: ((LaunchAction, Boolean) -> Unit)? = null
    var available = setOf(AdType.VIDEO, AdType.INTERSTITIAL, AdType.BANNER)

    fun install() {
        calls.clear()
        injectSdkXComponent(this)
        injectAdsComponent(this)
    }

    override fun getChannel() = "test"
    override fun getUniqueId() = "id"
    override fun getOnlineParam(key: String) = ""
    override fun launchFlow(activity: AppCompatActivity, actions: List<LaunchAction>?, callback: (LaunchAction, Boolean) -> Unit) {
        calls += "launchFlow"; launchCallback = callback
    }
    override fun verifyPurchase(purchase: Purchase) { calls += "verifyPurchase" }
    override fun trackEvent(endPoint: EventEndPoint, key: String, params: Map<String, Any?>?) { calls += "event:$key" }
    override fun setUserProperty(endPoint: EventEndPoint, key: String, value: Any) {}
    override fun hasAdCard() = true
    override fun showAdCard(eventParams: Map<String, Any?>) { calls += "showAdCard" }
    override fun showFeedback() { calls += "showFeedback" }
    override fun showRateDialog(activity: Activity, isFromPopUp: Boolean) {}
    override fun showRateDialog(activity: Activity, isFromPopUp: Boolean, cloudId: Int, callback: ((Int) -> Unit)?) {}
    override fun showPrivatePolicy(activity: Activity) { calls += "showPrivatePolicy" }
    override fun showTerms(activity: Activity) { calls += "showTerms" }
    override fun checkNetworkAvailable(activity: Activity) = true
    override fun disableAd(type: AdType?) {}
    override fun getBannerHeight() = 50
    override fun hasAd(type: AdType) = type in available
    override fun hideBanner() { calls += "hideBanner" }
    override fun hideNative() {}
    override fun setAdListener(adListener: AdListener) {}
    override fun showAd(type: AdType, adResult: ((AdResult) -> Unit)?) { calls += "showAd:$type"; adResult?.invoke(AdResult.REWARD) }
    override fun showBanner(gravity: Int) { calls += "showBanner" }
    override fun showDebugger(activity: Activity) {}
    override fun showNative(params: NativeAdParams) {}
    override fun skipSplashAdOnce() {}
}
