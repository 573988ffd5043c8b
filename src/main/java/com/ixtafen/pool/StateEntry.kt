/*
 * Binds one pool key to a PrefixedProperty that stores its value, along with a sort order, a
 * priority, an enabled switch and a set of flag bits. Getters and writes go to the current
 * property. setProxy hands over from the old property to the new one and sets flag 1.
 */
package com.ixtafen.pool

import app.pool.PoolAdapter
import app.pool.PoolMetadata
import app.properties.PrefixedProperty

class StateEntry(
    private val key: Any?,
    private var proxy: PrefixedProperty
) {
    private var sortOrder: Int = 0
    private var priority: Int = 0
    private var enabled: Boolean = true

    private var flags: Int = 0

    init {
        proxy.attach(this)
    }

    fun addFlag(flag: Int) {
        flags = flags or flag
    }

    fun getBoolean() = proxy.getBoolean()

    fun getInt() = proxy.getInt()

    fun getLong() = proxy.getLong()

    fun getString() = proxy.getString()

    fun setProxy(proxy: PrefixedProperty) {
        proxy.replace(this.proxy)
        this.proxy = proxy
        proxy.attach(this)
        addFlag(1)
    }

    fun getAdapter(): PoolAdapter? = null

    fun getMetadata(): PoolMetadata? = null

    fun getPriority(): Int = priority

    fun getValue(): Any? = proxy.getValue()

    fun getSortOrder(): Int = sortOrder

    fun hasFlag(flag: Int): Boolean {
        // hasFlag needs every bit of the mask and lacksFlag needs none of them. Example: with
        // flags 5, the entry has 4 and lacks 2, but hasFlag(6) is false.
        return (flags and flag) == flag
    }

    fun tryLoad(force: Boolean = false) {
        // Loads only when force is true and the property is not yet loaded, then reads the value
        // right away.
        if (!proxy.isLoaded() && force) {
            proxy.load()
            getValue()
        }
    }

    fun isEnabled(): Boolean = enabled

    fun prepare() {
        proxy.prepare()
    }

    fun lacksFlag(flag: Int): Boolean {
        return (flag and flags) == 0
    }

    // flag 8 locks enabling, flag 4 locks disabling
    fun setEnabled(isEnabled: Boolean) {
        if (if (isEnabled) {
                !hasFlag(8)
            } else {
                !hasFlag(4)
            }) {
            enabled = isEnabled
        }
    }

    fun setPriority(priority: Int) {
        this.priority = priority
    }

    fun setValue(value: Any?) {
        // Direct sets write with type 400; the pool uses 100 when it seeds a new entry.
        proxy.write(value, 400)
        proxy.isLoaded()
    }

    fun putValue(value: Any?, type: Int, load: Boolean) {
        proxy.write(value, type)
        if (load) proxy.isLoaded()
    }

    fun setSortOrder(sortOrder: Int) {
        this.sortOrder = sortOrder
    }

    companion object
}
