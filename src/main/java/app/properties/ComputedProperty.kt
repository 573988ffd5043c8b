/*
 * A pool property whose value is worked out again from the Application context on every read,
 * never stored.
 */
package app.properties

import com.ixtafen.pool.AppStatePool

/** A value computed on each read; null while there is no Application. */
class ComputedProperty(private val compute: (android.content.Context) -> Any?) : PrefixedProperty() {
    override fun getValue(): Any? = AppStatePool.application?.let(compute)
}
