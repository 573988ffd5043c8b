/*
 * One volatile flag that any thread may flip and read; a write becomes visible to readers on all
 * threads.
 */
package debug

/**
 * The SDK layer's debug-log switch, turned on in debug builds and test mode.
 */
object DebugLog {
    @Volatile
    private var enabled = false

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun isEnabled(): Boolean = enabled
}
