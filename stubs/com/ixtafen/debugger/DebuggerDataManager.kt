// Replacement for the debugger panel library (not available): keeps the groups put on the panel.
package com.ixtafen.debugger

import com.ixtafen.debugger.item.Group

object DebuggerDataManager {
    var enable = false
    val groups = LinkedHashMap<String, Group>()

    fun set(key: String, group: Group) {
        groups[key] = group
    }
}
