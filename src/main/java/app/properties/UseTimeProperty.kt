/*
 * Works out foreground time from the pool's foreground and resumeTime values and adds it to a
 * total kept across launches. foregroundMillis gives null unless foreground is true and resumeTime
 * is a Long.
 */
package app.properties

import app.prefs.LocalStore
import com.ixtafen.pool.AppStatePool

/** The time spent in the foreground since the pool's last resume, or null in the background. */
internal fun foregroundMillis(): Long? {
    val pool = AppStatePool.instance
    if (pool.getValue("foreground") != true) return null
    val since = pool.getValue("resumeTime") as? Long ?: return null
    // A resume at 1000 and a read at 4000 give 3000.
    return System.currentTimeMillis() - since
}

/** The app's whole foreground time in ms, kept across launches. */
object UseTimeProperty : PrefixedProperty() {
    override fun getValue(): Any? = LocalStore.getLong("useTime")

    fun flush() {
        val millis = foregroundMillis() ?: return
        // Reads the stored total and writes it back raised by the current span.
        LocalStore.putValue("useTime", LocalStore.getLong("useTime") + millis)
    }
}
