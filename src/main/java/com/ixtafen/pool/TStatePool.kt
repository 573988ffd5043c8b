/*
 * Keeps one StateEntry per key in a concurrent map. Each entry is created on first use with a
 * property from the registered creators or, if none matches, from createProxy, which subclasses
 * override. Reads fill the entry before returning its value; setValue writes without filling.
 */
package com.ixtafen.pool

import app.pool.CreatorRegistry
import app.properties.PrefixedProperty
import java.util.concurrent.ConcurrentHashMap

open class TStatePool {
    private val entries = ConcurrentHashMap<Any, StateEntry>()

    private var creators: CreatorRegistry? = null

    fun getValue(key: Any): Any? {
        return getEntry(key, true).getValue()
    }

    protected fun obtainEntry(key: Any, value: Any?, fill: Boolean): StateEntry {
        var entry = entries[key]
        if (entry == null) {
            val proxy = creators?.findProperty(key) ?: createProxy(key)
            entry = StateEntry(key, proxy)
            if (value != null) {
                // A seed value goes only into a newly created entry; an existing entry keeps its
                // value.
                entry.putValue(value, 100, false)
            }
            // Of two threads creating the same key, the first entry stored is the one both use.
            entry = entries.putIfAbsent(key, entry) ?: entry
        }
        if (fill) {
            entry.prepare()
            entry.tryLoad()
        }
        return entry
    }

    fun getEntry(key: Any, fill: Boolean): StateEntry {
        return obtainEntry(key, null, fill)
    }

    protected fun obtainEntryWithValue(key: Any, value: Any?): StateEntry {
        return obtainEntry(key, value, true)
    }

    protected open fun createProxy(key: Any): PrefixedProperty = PrefixedProperty()

    fun registerCreator(creator: (Any?) -> Any?) {
        // The registry is created on the first registration and stored for later calls.
        val creators = creators ?: CreatorRegistry().apply { creators = this }
        creators.register(creator)
    }

    fun setValue(key: Any, value: Any?) {
        getEntry(key, false)
            .setValue(value)
    }
}
