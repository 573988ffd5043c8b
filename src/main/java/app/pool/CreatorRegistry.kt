/*
 * Collects creator functions in a list that new registrations can join even while a lookup
 * iterates over it.
 */
package app.pool

import app.properties.PrefixedProperty
import java.util.concurrent.CopyOnWriteArrayList

/** Creators asked, in registration order, for the property of a new pool key. */
class CreatorRegistry {
    private val registered = CopyOnWriteArrayList<(Any?) -> Any?>()

    fun register(creator: (Any?) -> Any?) {
        registered.add(creator)
    }

    /**
     * Returns the first result that is a PrefixedProperty; null or other results pass on to the
     * next creator, and null comes back when none fits.
     */
    fun findProperty(key: Any): PrefixedProperty? =
        registered.firstNotNullOfOrNull { it(key) as? PrefixedProperty }
}
