/*
 * Passes each ad lifecycle callback on to the wrapped listener through super, then writes a log
 * line made of the event name and a short description of the ad. Load and show failures go to
 * logError together with the exception message, and every other event goes to log. The class is
 * open, so subclasses can override callbacks again and still keep the logging by calling super.
 */
package app.ads

import com.ixtafen.ads.log
import com.ixtafen.ads.logError
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.WrapAdListener

open class AdLoggingListener(adListener: AdListener) : WrapAdListener(adListener) {

  private fun describeAd(ad: Ad): String {
    // A missing revenue counts as 0.0. Only a positive amount is printed, so for zero revenue the
    // description ends in "network:<name> " followed by an empty field.
    val revenue = ad.revenue?.value ?: 0.0
    val revenueText = if (revenue > 0) "revenue:${revenue}" else ""
    return "unitId:${ad.adUnitId} type:${ad.type.toString().lowercase()} " +
        "network:${ad.networkName} $revenueText"
  }

  override fun onAdClicked(ad: Ad) {
    // super runs first, so the wrapped listener sees the event before the log line is written.
    super.onAdClicked(ad)
    log("onAdClicked ${describeAd(ad)}")
  }

  override fun onAdClosed(ad: Ad) {
    super.onAdClosed(ad)
    log("onAdClosed ${describeAd(ad)}")
  }

  override fun onAdFailedToLoad(ad: Ad, exception: Exception) {
    super.onAdFailedToLoad(ad, exception)
    logError("onAdFailedToLoad ${describeAd(ad)} msg:${exception.message}")
  }

  override fun onAdFailedToShow(ad: Ad, exception: Exception) {
    super.onAdFailedToShow(ad, exception)
    logError("onAdFailedToShow ${describeAd(ad)} msg:${exception.message}")
  }

  override fun onAdLoaded(ad: Ad) {
    super.onAdLoaded(ad)
    log("onAdLoaded ${describeAd(ad)}")
  }

  override fun onAdRequest(ad: Ad) {
    super.onAdRequest(ad)
    log("onAdRequest ${describeAd(ad)}")
  }

  override fun onAdRevenue(ad: Ad) {
    super.onAdRevenue(ad)
    log("onAdRevenue ${describeAd(ad)}")
  }

  override fun onAdRewarded(ad: Ad) {
    super.onAdRewarded(ad)
    log("onAdRewarded ${describeAd(ad)}")
  }

  override fun onAdShown(ad: Ad) {
    super.onAdShown(ad)
    log("onAdShown ${describeAd(ad)}")
  }
}
