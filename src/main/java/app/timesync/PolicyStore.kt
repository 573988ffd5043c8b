/*
 * Reads and writes single values in the private "ew_policy" shared preferences. Reads go through
 * PrefsReader, so a missing key or a value stored as another type yields the given default. Writes
 * use apply(), which updates memory at once and saves to disk in the background.
 */
package app.timesync

import android.content.Context

object PolicyStore {

    fun getPrefs(ctx: Context): PrefsReader =
        PrefsReader(ctx.getSharedPreferences("ew_policy", Context.MODE_PRIVATE))


    fun getIntPref(ctx: Context, key: String, defValue: Int): Int {
        return getPrefs(ctx).getInt(key, defValue)
    }

    fun getLongPref(ctx: Context, key: String, defValue: Long): Long {
        return getPrefs(ctx).getLong(key, defValue)
    }
    /**
     * Each put opens its own editor, so several puts in a row are separate apply() calls rather
     * than one batch.
     */
    fun putIntPref(ctx: Context, key: String, value: Int) {
        val prefs = ctx.getSharedPreferences("ew_policy", Context.MODE_PRIVATE)
        with (prefs.edit()) {
            putInt(key, value)
            apply()
        }
    }
    fun putLongPref(ctx: Context, key: String, value: Long) {
        val prefs = ctx.getSharedPreferences("ew_policy", Context.MODE_PRIVATE)
        with (prefs.edit()) {
            putLong(key, value)
            apply()
        }
    }
    fun putStringPref(ctx: Context, key: String, value: String) {
        val prefs = ctx.getSharedPreferences("ew_policy", Context.MODE_PRIVATE)
        with (prefs.edit()) {
            putString(key, value)
            apply()
        }
    }

    fun putBooleanPref(ctx: Context, key: String, value: Boolean) {
        val prefs = ctx.getSharedPreferences("ew_policy", Context.MODE_PRIVATE)
        with (prefs.edit()) {
            putBoolean(key, value)
            apply()
        }
    }

}
