/*
 * Each property is a getter that reads its id from R on every access, so the object caches
 * nothing.
 */
package app.ads

import com.ixtafen.tattoo.R

/**
 * View ids of the native-ad layout (res/layout/ads_native_ad.xml, NativeAdParams' default layout).
 */
object ResIds {
    val title get() = R.id.ads_native_title
    val body get() = R.id.ads_native_body
    val icon get() = R.id.ads_native_icon
    val starRating get() = R.id.ads_native_star_rating
    val media get() = R.id.ads_native_media
    val options get() = R.id.ads_native_options
    val callToAction get() = R.id.ads_native_cta
}
