/*
 * Adds up foreground time in memory only, so the total starts again at 0 in each process.
 */
package app.properties

/** The foreground time in ms of this process. */
object SessionTimeProperty : PrefixedProperty() {
    private var total = 0L

    override fun getValue(): Any? = total

    fun flush() {
        total += foregroundMillis() ?: return
    }
}
