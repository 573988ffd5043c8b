/*
 * Holds the debugger panel's log helper and picks the Android log level for analytics entries.
 */
package app.logging

import android.util.Log
import com.ixtafen.debugger.util.LogHelper

/** The analytics log of the debugger panel; it writes only while the panel's log switch is on. */
object DebugLogger {
    var logHelper: LogHelper? = null

    /**
     * Gives null both when no helper is set and when its switch is off or has no value, so callers
     * skip logging in either case.
     */
    fun currentLogger(): LogHelper? = logHelper?.takeIf { it.debugSwitch?.value == true }

    /** Something sent to no analytics channel is logged as a warning. */
    fun levelFor(channels: Int): Int = if (channels == 0) Log.WARN else Log.INFO
}
