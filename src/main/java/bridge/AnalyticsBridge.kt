/*
 * Writes analytics events and user properties to the debug log under one tag.
 */
package bridge

import android.util.Log

/**
 * Hands every tracked event and user property to the log, with the sum of the channel codes it
 * went to (0 when it reached no analytics service).
 */
object AnalyticsBridge {
    private const val TAG = "AnalyticsBridge"

    fun onEvent(event: String, params: Map<String, Any>, channels: Int) {
        // params prints through Map's text form, for example "event open {a=1} -> 0".
        Log.d(TAG, "event $event $params -> $channels")
    }

    fun onUserProperty(key: String, value: String, channels: Int) {
        Log.d(TAG, "property $key=$value -> $channels")
    }
}
