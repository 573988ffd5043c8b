/*
 * Holds one state-pool value together with the priority type of the write that set it, and loads
 * it lazily on the first read.
 */
package app.properties

import com.ixtafen.pool.StateEntry

/**
 * A value of the state pool. A write replaces the value only when its type is at least that of
 * the current one (seeds use 100, sets 400). Subclasses load their value on the first read.
 */
open class PrefixedProperty {
    private var entry: StateEntry? = null
    private var value: Any? = null
    private var type = 0
    private var loaded = false

    fun attach(entry: StateEntry) {
        this.entry = entry
    }

    /** Takes over the value of the property this one replaces. */
    fun replace(old: PrefixedProperty) {
        // The property being replaced passes its value on only if its type is at least the current
        // one; with type 400 over 100, the old value wins.
        if (old.type >= type) write(old.value, old.type)
    }

    fun write(value: Any?, type: Int) {
        // With a current type of 400, a write of type 100 is dropped, while an equal type
        // overwrites.
        if (type < this.type) return
        this.value = value
        this.type = type
        // Marks the value as present, so load is skipped on later reads.
        loaded = true
    }

    open fun getValue(): Any? {
        if (!loaded) load()
        return value
    }

    fun getBoolean(): Boolean? = getValue() as? Boolean

    /**
     * Any Number converts, for example 5L to 5; other values give null.
     */
    fun getInt(): Int? = (getValue() as? Number)?.toInt()

    fun getLong(): Long? = (getValue() as? Number)?.toLong()

    fun getString(): String? = getValue()?.toString()

    fun isLoaded(): Boolean = loaded

    /**
     * The base load only marks the value as present and leaves it null.
     */
    open fun load() {
        loaded = true
    }

    open fun prepare() {}
}
