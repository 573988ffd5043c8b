package property

import app.prefs.LocalLogger
import app.properties.PrefixedProperty

/** A user property as last set through the analytics tracker, read from its local record. */
class PrefixedPropertyImpl(private val name: String) : PrefixedProperty() {
    override fun load() {
        LocalLogger.getString(name, "ew_analytics")?.let { write(it, 100) }
        super.load()
    }
}
