/*
 * Adds three computed keys to the generic pool and gives typed reads through a singleton.
 * "useDays", "useTime" and "sessionTime" get special properties, and every other key gets a plain
 * one. The Application is held weakly, so the day count is null before attach.
 */
package com.ixtafen.pool

import android.app.Application
import android.content.Context
import java.lang.ref.WeakReference
import app.properties.ComputedProperty
import app.properties.PrefixedProperty
import app.properties.SessionTimeProperty
import app.properties.UseTimeProperty
import app.boot.BootTracker
import app.prefs.LocalStore

class AppStatePool private constructor() : TStatePool() {
    companion object {
        private var applicationRef: WeakReference<Application>? = null
        val application get() = applicationRef?.get()

        /** Called by the Application at its start. */
        fun attach(application: Application) {
            applicationRef = WeakReference(application)
        }

        val instance = AppStatePool()

        private val sharedPool = TStatePool()
        private val transientPool = TStatePool()

        fun getBoolean(key: String, defaultValue: Boolean): Boolean {
            // The default seeds a newly created entry's value and also stands in when the property
            // returns null.
            return instance.obtainEntryWithValue(key, defaultValue).getBoolean() ?: defaultValue
        }

        fun getLong(key: String, defaultValue: Long = 0): Long {
            return instance.obtainEntryWithValue(key, defaultValue).getLong() ?: defaultValue
        }
    }

    override fun createProxy(key: Any): PrefixedProperty {
        // Keys are cast to String, so a key that is not a string throws ClassCastException.
        return createProxyForKey(key as String)
    }

    protected fun createProxyForKey(key: String): PrefixedProperty {
        return when (key) {
            "useDays" -> {
                ComputedProperty(UseDaysCreator)
            }

            "useTime" -> UseTimeProperty

            "sessionTime" -> SessionTimeProperty

            else -> super.createProxy(key)
        }
    }

    private object UseDaysCreator : (Context) -> Any? {
        override fun invoke(context: Context): Any? {
            val application = application ?: return null
            val current = BootTracker.getLocalDay(application)
            val first = LocalStore.getInt("first_date")
            // A first_date of 0 counts as unset. Example: first_date 100 and current local day 102
            // give 3, so the first day counts as day one.
            return if (first != 0) {
                (current - first) + 1
            } else {
                null
            }
        }
    }
}
