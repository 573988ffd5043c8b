/*
 * One shared reader of Firebase Remote Config values that parses ints from their string form.
 */
package app.remote

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** Reads remote config values with the caller's default for a missing or malformed one. */
class ConfigResolver private constructor() {
    fun getInt(key: String, defaultValue: Int): Int =
        FirebaseRemoteConfig.getInstance().getString(key).trim().toIntOrNull() ?: defaultValue

    companion object {
        private val instance = ConfigResolver()

        fun getInstance(): ConfigResolver = instance
    }
}
