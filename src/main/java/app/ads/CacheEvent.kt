/*
 * Immutable value pairing an event endpoint and key with optional parameters and a value.
 */
package app.ads

import com.ixtafen.sdkx.EventEndPoint

data class CacheEvent(
    val isEvent: Boolean,
    val endPoint: EventEndPoint,
    val key: String,
    val params: Map<String, Any?>? = null,
    val value: Any? = null
)
