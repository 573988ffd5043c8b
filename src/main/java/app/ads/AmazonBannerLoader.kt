/*
 * Builds one Amazon size from the MAX leader or banner dimensions for the slot, then sends a fresh
 * Amazon request for each load, whose callback starts the banner load.
 */
package app.ads

import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAdFormat

internal class AmazonBannerLoader(slotId: String, isLeader: Boolean) {
    private val adSize = (if (isLeader) MaxAdFormat.LEADER else MaxAdFormat.BANNER).size.let { s ->
        DTBAdSize(s.width, s.height, slotId)
    }

    fun loadBanner(bannerAd: BannerAd) {
        DTBAdRequest().apply {
            setSizes(adSize)
            loadAd(AmazonBannerCallback(bannerAd))
        }
    }

}
