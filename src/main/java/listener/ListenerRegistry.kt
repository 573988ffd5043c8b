/*
 * Fans every event and property out to all registered listeners in the order they were added.
 */
package listener

import java.util.concurrent.CopyOnWriteArrayList

/** The listeners told of every tracked event and user property. */
class ListenerRegistry {
    interface Listener {
        fun onEvent(event: String, params: Map<String, Any>)

        fun onProperty(key: String, value: String)
    }

    val listeners = CopyOnWriteArrayList<Listener>()

    fun notifyListeners(block: Listener.() -> Unit) {
        // Iterates a snapshot, so listeners added or removed during a call take effect from the
        // next call.
        listeners.forEach(block)
    }
}
