/*
 * Wraps a SharedPreferences so that each typed getter goes through readValue, which turns a
 * missing key or a failed read into the caller's default. Each type supplies a singleton getter
 * object with the function signature that readValue expects.
 */
package app.timesync

import android.content.SharedPreferences

class PrefsReader(private val prefs: SharedPreferences) {
    /**
     * Returns a new editor. Nothing is saved until the caller calls apply() or commit() on it.
     */
    fun openEditor(): SharedPreferences.Editor {
        return prefs.edit()
    }

    fun getInt(key: String, defValue: Int): Int {
        return readValue(key, defValue, IntPrefGetter)
    }

    fun getFloat(key: String, defValue: Float): Float {
        return readValue(key, defValue, FloatPrefGetter)
    }

    fun getLong(key: String, defValue: Long): Long {
        return readValue(key, defValue, LongPrefGetter)
    }

    fun getString(key: String, defValue: String): String {
        return readValue(key, defValue, StringPrefGetter)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return readValue(key, defValue, BooleanPrefGetter)
    }

    /**
     * Reads the value for [key] with [call]; returns [defValue] when the key is missing
     * or reading it throws.
     */
    fun <T> readValue(key: String, defValue: T, call: (SharedPreferences, String, T) -> T): T {
        // Example: a key saved as a String and then read with getInt makes SharedPreferences throw
        // a ClassCastException, so readValue returns the default instead.
        return if (!hasKey(key)) defValue else try {
            call(prefs, key, defValue)
        } catch (e: Exception) {
            defValue
        }
    }

    /**
     * Checks only that the key is present, not what type is stored.
     */
    fun hasKey(key: String): Boolean {
        return prefs.contains(key)
    }
    private object IntPrefGetter : (SharedPreferences, String, Int) -> Int {
        override fun invoke(p: SharedPreferences, k: String, d: Int): Int {
            return p.getInt(k, d)
        }
    }

    private object FloatPrefGetter : (SharedPreferences, String, Float) -> Float {
        override fun invoke(p: SharedPreferences, k: String, d: Float): Float {
            return p.getFloat(k, d)
        }
    }

    private object LongPrefGetter : (SharedPreferences, String, Long) -> Long {
        override fun invoke(p: SharedPreferences, k: String, d: Long) = p.getLong(k, d)
    }

    private object StringPrefGetter : (SharedPreferences, String, String) -> String {
        /**
         * A stored null maps to the default, which keeps the return type non-null.
         */
        override fun invoke(p: SharedPreferences, k: String, d: String) = p.getString(k, d) ?: d
    }

    private object BooleanPrefGetter  : (SharedPreferences, String, Boolean) -> Boolean {
        override fun invoke(p: SharedPreferences, k: String, d: Boolean): Boolean {
            return p.getBoolean(k, d)
        }
    }

}
