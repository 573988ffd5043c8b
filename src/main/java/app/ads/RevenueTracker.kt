/*
 * Wraps an AdListener and keeps a running total of ad revenue, stored in SharedPreferences so it
 * survives restarts. Whenever the total exceeds the threshold, it is sent as one Firebase
 * Analytics event.
 */
package app.ads

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.ixtafen.ads.log
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.WrapAdListener
import com.google.firebase.analytics.FirebaseAnalytics

class RevenueTracker(
    adListener: AdListener,
    context: Context,
    private val firebaseTracker: FirebaseAnalytics,
    private val prefKey: String,
    private val eventKey: String,
    private val threshold: Float
) : WrapAdListener(adListener) {
    private val prefs = context.getSharedPreferences(".taichi", Context.MODE_PRIVATE)
    private val editor: SharedPreferences.Editor = prefs.edit()
    /**
     * Restored from preferences, so revenue counted before a restart still adds to the total.
     */
    private var accumulated: Float = prefs.getFloat(prefKey, 0f)

    // Accumulates ad revenue and logs an event each time the total passes the threshold.
    override fun onAdRevenue(ad: Ad) {
        super.onAdRevenue(ad)
        ad.revenue?.let { revenue ->
            accumulated += revenue.value.toFloat()
            // Strictly greater: with threshold 0.1, totals of 0.08 and then 0.11 log one event
            // with value 0.11 and reset the total to zero.
            if (accumulated > threshold) {
                log("taichi event:$eventKey value:$accumulated")
                firebaseTracker.logEvent(eventKey, Bundle().apply {
                    putDouble("value", accumulated.toDouble())
                    putString("currency", revenue.currencyCode)
                })
                accumulated = 0f
            }
            // Saved after every revenue, including right after a reset.
            editor.apply {
                putFloat(prefKey, accumulated)
                apply()
            }
        }
    }
}
