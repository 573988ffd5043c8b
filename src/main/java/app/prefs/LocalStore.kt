/*
 * Reads and writes typed values in private SharedPreferences. It finds the Application context by
 * reflection, so callers need no Context. Reads without a file name default to 0, 0L or false, and
 * putValue picks the typed setter from the value's runtime type.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences

/** Local values kept in the app's private preferences ("ew_local" unless a file is named). */
object LocalStore {
    private fun prefs(file: String = "ew_local"): SharedPreferences {
        // The lookup runs on every call; a null application makes the cast throw.
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication")
            .invoke(null) as Context
        return app.getSharedPreferences(file, Context.MODE_PRIVATE)
    }

    fun getInt(key: String): Int = prefs().getInt(key, 0)

    fun getLong(key: String): Long = prefs().getLong(key, 0L)

    fun getBoolean(key: String): Boolean = prefs().getBoolean(key, false)

    fun getFlag(key: String, defaultValue: Boolean, file: String): Boolean =
        prefs(file).getBoolean(key, defaultValue)

    fun getString(key: String, file: String): String? = prefs(file).getString(key, null)

    fun putValue(key: String, value: Any) {
        val editor = prefs().edit()
        // Any other type is stored as its text, so a Double 1.5 becomes "1.5" and reads back only
        // through getString with the "ew_local" file.
        when (value) {
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply()
    }

    fun record(key: String, value: String, file: String) {
        prefs(file).edit().putString(key, value).apply()
    }
}
