/*
 * On load, a value stored under name in the ew_analytics record is written first; super.load then
 * runs either way.
 */
package property

import app.prefs.LocalStore
import app.properties.PrefixedProperty

/** A user property as last set through the analytics tracker, read from its local record. */
class PrefixedPropertyImpl(private val name: String) : PrefixedProperty() {
    override fun load() {
        LocalStore.getString(name, "ew_analytics")?.let { write(it, 100) }
        super.load()
    }
}
