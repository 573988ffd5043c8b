/*
 * Base for ad loaders that ranks them by readiness and then by last loaded price, and that picks
 * an ad unit from optional price floors. Subclasses set price when an ad loads. They also store a
 * pending result callback, which dispatchResult delivers once.
 */
package app.ads

import android.app.Activity
import android.os.Handler
import com.ixtafen.ads.checkAdUnitId
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult

abstract class BaseAdLoader(
    private val activity: Activity,
    val adUnitId: String,
    private val listener: AdListener,
    private val priceFloors: List<Pair<Double, String>>? = null
) {
    protected var price: Double = 0.0
    protected var resultCallback: ((AdResult) -> Unit)? = null
    protected val retryCount = 2
    protected val retryLimit = 6
    protected val mainHandler = Handler(activity.mainLooper)
    private val adUnitValid: Boolean = checkAdUnitId(adUnitId)
    protected var runInBackground: Boolean = true

    /**
     * A ready loader outranks one that is not; otherwise the higher price wins, e.g. both ready at
     * 0.5 and 0.3 gives 1, and equal prices give 0.
     */
    fun comparePriority(other: BaseAdLoader): Int {
        val thisReady = isReady()
        val otherReady = other.isReady()
        return when {
            thisReady && !otherReady -> {
                1
            }
            !thisReady && otherReady -> {
                -1
            }
            else -> {
                if (price > other.price) {
                    1
                } else if (price < other.price) {
                    -1
                } else {
                    0
                }
            }
        }
    }

    // Picks the highest price floor below the last loaded price; falls back to the default ad unit.
    protected fun selectAdUnitId(): String {
        if (priceFloors != null && priceFloors.isNotEmpty()) {
            if (price == 0.0) {
                return priceFloors[0].second
            }
            // Scans from the last floor down, so with floors [(1.0,A),(3.0,B)] in ascending order
            // and price 2.0 it returns A; a positive price above no threshold falls back to
            // adUnitId.
            var i = priceFloors.lastIndex
            while (i >= 0) {
                if (price > priceFloors[i].first) {
                    return priceFloors[i].second
                }
                i--
            }
        }
        return adUnitId
    }

    abstract fun isReady(): Boolean

    abstract fun showAd(onResult: ((AdResult) -> Unit)? = null)

    fun dispatchResult(result: AdResult) {
        resultCallback?.invoke(result)
        // Cleared after the call, so each stored callback receives at most one result.
        resultCallback = null
    }

    companion object {
        fun <T : BaseAdLoader> pickBetter(ad1: T?, ad2: T?): T? {
            return if (ad1 != null && ad2 == null) {
                ad1
            } else if (ad1 == null && ad2 != null) {
                ad2
            } else if (ad1 == null) {
                null
            } else {
                // Ties go to ad2, because ad1 wins only on a strictly positive comparison.
                if (ad1.comparePriority(ad2!!) > 0) {
                    ad1
                } else {
                    ad2
                }
            }
        }
    }
}
