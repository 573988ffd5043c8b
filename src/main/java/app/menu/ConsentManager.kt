/*
 * Two switches held in memory for the launch flow, and a small helper for boolean preferences.
 * ConsentManager's flags start false in every process and hold only what the setters last gave.
 */
package app.menu

import android.content.Context

/**
 * Whether the consent step has run (ready) and ads may be requested, for the splash screen.
 */
object ConsentManager {
    private var cmpShown = false
    private var adsAllowed = false

    fun setCmpShown(shown: Boolean) {
        cmpShown = shown
    }

    fun isConsentReady(): Boolean = cmpShown

    fun setAdsAllowedFlag(allowed: Boolean) {
        adsAllowed = allowed
    }

    fun isAdsAllowed(): Boolean = adsAllowed
}

/**
 * Boolean flags kept in a named preferences file.
 */
object PrefsStore {
    /**
     * def comes back while the key is absent.
     */
    fun getFlag(context: Context, file: String, key: String, def: Boolean): Boolean =
        context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, def)

    fun setFlag(context: Context, file: String, key: String, value: Boolean) {
        // apply writes to disk in the background, but a getFlag right after already sees the new
        // value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }
}
