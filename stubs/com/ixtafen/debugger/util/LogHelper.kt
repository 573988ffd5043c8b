// Replacement for the debugger panel library (not available): a log with an on/off switch row.
package com.ixtafen.debugger.util

import android.util.Log
import com.ixtafen.debugger.item.BoolValueInfo

class LogHelper(private val tag: String, name: String) {
    val debugSwitch: BoolValueInfo? = BoolValueInfo(name, false, tag) {}

    fun log(title: String, content: Any, priority: Int) {
        Log.println(priority, tag, "$title $content")
    }
}
