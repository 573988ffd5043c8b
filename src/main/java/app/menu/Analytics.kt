/*
 * Builds parameter maps for ad, purchase and rating events and sends each one to sdkX.trackEvent
 * on the YF endpoint through the private trackEvent. Video ad events carry a fixed ad_id of
 * "unlock", and empty or zero values are left out rather than sent.
 */
package app.menu

import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.EventEndPoint
import com.ixtafen.sdkx.sdkX
import com.ixtafen.sdkx.ads
import java.util.LinkedHashMap
import java.util.Locale

object Analytics {

    /**
     * Every public method goes through here, so changing the endpoint changes it for all events.
     */
    private fun trackEvent(event: String, params: Map<String, Any?>) {
        sdkX.trackEvent(EventEndPoint.YF, event, params)
    }

    fun trackVideoButtonShown() {
        val flag = if (ads.hasAd(AdType.VIDEO)) "has_ad" else "no_ad"
        trackEvent("ad_btnshow", mapOf(
            "ad_type" to "video",
            "flags" to flag,
            "ad_id" to "unlock"
        ))
    }

    fun trackAdCall(flag: Boolean, type: String) {
        val params = mutableMapOf<String, Any>(
            "ad_type" to type,
            "flags" to if (flag) "has_ad" else "no_ad"
        )
        if ("video" == type) {
            params["ad_id"] = "unlock"
        }
        trackEvent("ad_call", params)
    }

    fun trackAdEvent(event: String, ad: Ad) {
        // The ad type is lowercased with Locale.ROOT so it matches the "video" check in
        // trackAdRevenueEvent on any device locale; a null revenue becomes 0.0 and is then
        // omitted.
        trackAdRevenueEvent(event, ad.type.toString().lowercase(Locale.ROOT), ad.networkName, ad.revenue?.value ?: 0.0)
    }

    fun trackAdRevenueEvent(event: String, type: String, networkName: String, revenue: Double) {
        val params = mutableMapOf<String, Any?>(
            "ad_type" to type,
            "ad_provider" to networkName
        )
        // Zero or negative revenue sends no revenue key at all.
        if (revenue > 0) {
            params["revenue"] = revenue
        }
        if ("video" == type) {
            params["ad_id"] = "unlock"
        }
        trackEvent(event, params)
    }

    fun trackItemEvent(event: String, itemId: String?, orderId: String? = null) {
        // Null or empty ids are skipped, so the event may go out with no parameters.
        val params = LinkedHashMap<String, String>()
        if (!itemId.isNullOrEmpty()) {
            params["item_id"] = itemId
        }
        if (!orderId.isNullOrEmpty()) {
            params["order_id"] = orderId
        }
        trackEvent(event, params)
    }

    fun trackRatePopupShown() {
        trackEvent("popup_window", mapOf("popup_id" to "rate"))
    }

    /**
     * The 1-based star count is sent under the flags key.
     */
    fun trackRateButtonClick(rating: Int) {
        trackEvent("button_click", mapOf(
            "flags" to rating,
            "button_id" to "rate"
        ))
    }
}
