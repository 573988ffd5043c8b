// Replacement for the debugger panel library (not available): a titled group of panel items.
package com.ixtafen.debugger.item

class Group(var title: String) {
    val items = ArrayList<Any>()

    fun add(item: Any) {
        items.add(item)
    }

    fun size(): Int = items.size
}
