/*
 * Resolves the SDK layer's settings and keeps its small persistent state. getConfigValue looks
 * first in the run-time map that setSetting fills, then in the bundled properties file, so a
 * run-time value always overrides the file. A key found in neither yields "". Two private
 * preference files hold state: getSdkPrefs for consent, channel and the device id, and prefs for
 * the ads state. The debug and test checks read the application's flags and the test harness.
 */
package com.ixtafen.ads

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import androidx.core.content.edit
import app.menu.AppRateHelper
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The sdkX_* settings of the app's settings file (assets/sdkx_settings.properties), read once.
 */
private val settingsFile: Properties by lazy {
    // Loaded on the first lookup that the run-time map cannot answer. Kotlin's default lazy is
    // synchronized, so concurrent first lookups load the file only once.
    Properties().apply { application.assets.open("sdkx_settings.properties").use { load(it) } }
}

/**
 * What setSetting and config.AppSetup store at run time; they override the file, and may be stored before the
 * layer starts (from Application.attachBaseContext).
 */
private val settings = ConcurrentHashMap<String, String>()

/**
 * Set by ads.skipSplashAdOnce; the next foreground splash clears it instead of showing.
 */
@Volatile
var skipNextSplash = false

/**
 * Returns "" for a setting that is not there.
 */
fun getConfigValue(key: String): String = settings[key] ?: settingsFile.getProperty(key)?.trim() ?: ""

/**
 * Setting a key again replaces its value. Nothing removes a key, so a stored value overrides the
 * file for the rest of the process.
 */
fun setSetting(key: String, value: String) {
    settings[key] = value
}

/**
 * Null, empty and whitespace-only values all count as unset; for example, "  " gives false.
 */
fun hasValue(value: String?): Boolean = !value.isNullOrBlank()

/**
 * The id is only checked for being non-blank, not for its format.
 */
fun checkAdUnitId(adUnitId: String): Boolean = hasValue(adUnitId)

/**
 * The SDK layer's own state: consent answers, channel, device id.
 */
fun getSdkPrefs(context: Context): SharedPreferences = context.getSharedPreferences(".sdkx", Context.MODE_PRIVATE)

/**
 * The ads state shared with com.ixtafen.sdkx.extension.Extensions (extra feature, first eCPM).
 */
fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(".ads", Context.MODE_PRIVATE)

fun saveChannel(channel: String) {
    // Stored in the layer's own preferences under "channel", beside the consent answers.
    getSdkPrefs(application).edit { putString("channel", channel) }
}

/**
 * A random id made on first use and kept for the life of the install.
 */
@Synchronized
fun getDeviceUniqueId(): String {
    // @Synchronized makes the read and the create one step, so two first callers cannot store
    // different ids. edit applies asynchronously, but the new value is in the in-memory
    // preferences at once, so the next call reads it back.
    val prefs = getSdkPrefs(application)
    return prefs.getString("uniqueId", null) ?: UUID.randomUUID().toString().also { prefs.edit { putString("uniqueId", it) } }
}

/**
 * True only for builds marked debuggable; preInitSdks uses it to choose Adjust's sandbox.
 */
fun isDebug(): Boolean = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

fun isTestMode(): Boolean = ActivityManager.isRunningInTestHarness()

/**
 * android.os.SystemProperties.get, or "" when it cannot be read.
 */
fun systemProperty(key: String): String = AppRateHelper.getSystemProperty(key)
