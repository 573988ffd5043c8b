/*
 * Connects AppLovin MAX mediation to the sdkX ad model and picks ad unit ids from remote
 * configuration. toSdkAd turns a MaxAd into an Ad, using a shorter network name and attaching USD
 * revenue when there is any. getAdUnitIds reads "sdkX_initAdUnitIds" and chooses one id set,
 * either by predicted country or, for values that start with "ram", by total device memory. It
 * writes the chosen ids back as the video, interstitial, banner and splash settings. toBundle and
 * getRemoteBoolean are separate helpers for packing Bundles and reading Firebase Remote Config
 * booleans.
 */
package app.ads

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxError
import com.ixtafen.ads.getConfigValue
import com.ixtafen.ads.hasValue
import com.ixtafen.ads.setSetting
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdRevenue
import com.ixtafen.sdkx.AdType
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.Serializable
import java.util.Locale
import kotlin.math.roundToInt
import location.LocationUtils

/**
 * Turns MAX network names into the names stored on Ad. Any name not in this map passes through
 * unchanged.
 */
private val networkAliases = mapOf(
  "Unity Ads" to "unityads",
  "Pangle" to "toutiao",
  "ironSource" to "ironsrc",
  "Mintegral" to "mobvista",
)

/**
 * The order of the branches matters. Bundle has to come before Parcelable, and arrays have to come
 * before Serializable, because Java arrays are Serializable too. Any value type that no branch
 * matches throws IllegalArgumentException.
 */
fun toBundle(vararg pairs: Pair<String, Any?>): Bundle {
  val dataBundle = Bundle(pairs.size)
  for ((key, value) in pairs) {
    when (value) {
      // A null value is stored as a null String, so the key still exists in the Bundle.
      null -> dataBundle.putString(key, null)
      is Boolean -> dataBundle.putBoolean(key, value)
      is Byte -> dataBundle.putByte(key, value)
      is Char -> dataBundle.putChar(key, value)
      is Double -> dataBundle.putDouble(key, value)
      is Float -> dataBundle.putFloat(key, value)
      is Int -> dataBundle.putInt(key, value)
      is Long -> dataBundle.putLong(key, value)
      is Short -> dataBundle.putShort(key, value)
      is Bundle -> dataBundle.putBundle(key, value)
      is CharSequence -> dataBundle.putCharSequence(key, value)
      is Parcelable -> dataBundle.putParcelable(key, value)
      is BooleanArray -> dataBundle.putBooleanArray(key, value)
      is ByteArray -> dataBundle.putByteArray(key, value)
      is CharArray -> dataBundle.putCharArray(key, value)
      is DoubleArray -> dataBundle.putDoubleArray(key, value)
      is FloatArray -> dataBundle.putFloatArray(key, value)
      is IntArray -> dataBundle.putIntArray(key, value)
      is LongArray -> dataBundle.putLongArray(key, value)
      is ShortArray -> dataBundle.putShortArray(key, value)
      is Array<*> -> {
        // The declared component type picks the put method, not the elements. For example, an
        // Array<String> goes to putStringArray, while an Array<Any> that holds only strings has
        // component type Object and reaches the throw.
        val valueType: Class<*> = value.javaClass.componentType
        when {
          Parcelable::class.java.isAssignableFrom(valueType) -> {
            @Suppress("UNCHECKED_CAST")
            val array = value as Array<out Parcelable?>
            dataBundle.putParcelableArray(key, array)
          }
          String::class.java.isAssignableFrom(valueType) -> {
            @Suppress("UNCHECKED_CAST")
            val array = value as Array<out String?>
            dataBundle.putStringArray(key, array)
          }
          CharSequence::class.java.isAssignableFrom(valueType) -> {
            @Suppress("UNCHECKED_CAST")
            val array = value as Array<out CharSequence?>
            dataBundle.putCharSequenceArray(key, array)
          }
          Serializable::class.java.isAssignableFrom(valueType) -> {
            dataBundle.putSerializable(key, value as Serializable)
          }
          else -> {
            throw IllegalArgumentException("Illegal value array type ${valueType.canonicalName} for key \"$key\"")
          }
        }
      }
      is Serializable -> dataBundle.putSerializable(key, value)
      is IBinder -> dataBundle.putBinder(key, value)
      is Size -> dataBundle.putSize(key, value)
      is SizeF -> dataBundle.putSizeF(key, value)
      else -> {
        throw IllegalArgumentException("Illegal value type " + value.javaClass.canonicalName + " for key \"" + key + "\"")
      }
    }
  }

  return dataBundle
}

/**
 * Codes -2051 and -1001 give 2, and every other code gives 1.
 */
fun MaxError.classifyError(): Int {
  if (code == -2051 || code == -1001) {
    return 2
  }
  return 1
}

/**
 * Returns total device RAM in MiB, rounded. For example, a totalMem of 3,000,000,000 bytes gives
 * 2861.02, which rounds to 2861.
 */
private fun getMemoryClass(context: Context): Int {
  val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
  val memoryInfo = ActivityManager.MemoryInfo()
  activityManager.getMemoryInfo(memoryInfo)
  val totalMem = memoryInfo.totalMem / 1024.0 / 1024.0
  return totalMem.roundToInt()
}

fun getRemoteBoolean(key: String): Boolean? {
  val value = FirebaseRemoteConfig.getInstance().getValue(key)
  // Firebase reports the static source when the key has no remote value and no default value. That
  // case gives null, so callers can tell "unset" apart from false.
  return if (value.source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) null else value.asBoolean()
}

/**
 * The config string holds entries separated by ';', each written as
 * "countries:video,interstitial,banner[,splash]". The first entry whose countries text contains
 * the lowercased predicted country code wins. For example, "us,ca:v1,i1,b1;jp:v2,i2,b2,s2" with
 * country "JP" selects [v2,i2,b2,s2] and saves all four as settings.
 */
fun getAdUnitIds(context: Context): List<String>? {
  var adUnitIds: String? = getConfigValue("sdkX_initAdUnitIds")
  // An unset or empty config value makes the whole function return null.
  if (!hasValue(adUnitIds)) {
    adUnitIds = null
  }
  var unitIds: List<String>?
  if (adUnitIds != null) {
    unitIds = null
    if (adUnitIds.startsWith("ram")) {
      unitIds = getAdUnitIdsByRam(context, adUnitIds)?.toMutableList()
    } else {
      // The splash id is read before the loop, so it is the value stored before any setSetting
      // call here.
      val splashId = getConfigValue("sdkX_splashId")
      var countryCode: String = LocationUtils.getPredictionLocationCountryCode(context)
      countryCode = countryCode.lowercase(Locale.ROOT)
      for (entry in adUnitIds.split(";")) {
        val parts: List<String> = entry.split(":")
        val countries = parts[0].lowercase(Locale.ROOT)
        if (countries.contains(countryCode)) {
          // Each entry needs a ':' and at least three ids after it. Otherwise indexing throws
          // IndexOutOfBoundsException.
          unitIds = parts[1].split(",").map { it.trim() }.toMutableList()
          setSetting("sdkX_videoId", unitIds[0])
          setSetting("sdkX_interstitialId", unitIds[1])
          setSetting("sdkX_bannerId", unitIds[2])
          // A fourth id replaces the splash setting. With only three ids, the splash id that was
          // already stored is appended, if it has a value.
          if (unitIds.size > 3) {
            setSetting("sdkX_splashId", unitIds[3])
          } else if (hasValue(splashId)) {
            unitIds.add(splashId)
          }
          break
        }
      }
    }
    // No rule matched: fall back to the stored ad unit ids
    if (unitIds == null) {
      unitIds = mutableListOf(getConfigValue("sdkX_videoId"), getConfigValue("sdkX_interstitialId"), getConfigValue("sdkX_bannerId"))
      // The fallback list therefore has three ids, or four when a splash id is set.
      val defaultSplashId = getConfigValue("sdkX_splashId")
      if (hasValue(defaultSplashId)) {
        (unitIds as MutableList<String>).add(defaultSplashId)
      }
    }
  } else {
    unitIds = null
  }
  return unitIds
}

/**
 * The entries look like "ram<limit>:ids" and are checked in order. The first limit that is above
 * the device's MiB total wins. For example, "ram3000:a,b,c;ram99999:d,e,f" with 2861 MiB selects
 * [a,b,c]. If no entry matches, the result is null and the caller falls back to the stored ids. A
 * limit that is not a number throws NumberFormatException.
 */
private fun getAdUnitIdsByRam(context: Context, adUnitIds: String): List<String>? {
  val splashId = getConfigValue("sdkX_splashId")
  val ram = getMemoryClass(context)
  var unitIds: List<String>? = null
  for (entry in adUnitIds.split(";")) {
    val parts: List<String> = entry.split(":")
    val ramLimit = parts[0].substring(3)
    if (ram < ramLimit.toInt()) {
      unitIds = parts[1].split(",").map { it.trim() }.toMutableList()
      setSetting("sdkX_videoId", unitIds[0])
      setSetting("sdkX_interstitialId", unitIds[1])
      setSetting("sdkX_bannerId", unitIds[2])
      if (unitIds.size > 3) {
        setSetting("sdkX_splashId", unitIds[3])
      } else if (hasValue(splashId)) {
        unitIds.add(splashId)
      }
      break
    }
  }
  return unitIds
}

/**
 * revenue is in USD. It is attached only when positive; zero or negative gives null.
 */
fun MaxAd.toSdkAd(revenue: Double = 0.0): Ad {
  // REWARDED_INTERSTITIAL is treated as INTERSTITIAL, APP_OPEN becomes SPLASH, and every unlisted
  // format becomes OTHER.
  val adType = when (format) {
    MaxAdFormat.APP_OPEN -> AdType.SPLASH
    MaxAdFormat.INTERSTITIAL, MaxAdFormat.REWARDED_INTERSTITIAL -> AdType.INTERSTITIAL
    MaxAdFormat.REWARDED -> AdType.VIDEO
    MaxAdFormat.BANNER -> AdType.BANNER
    MaxAdFormat.NATIVE -> AdType.NATIVE
    else -> AdType.OTHER
  }

  return Ad(
    adType,
    networkAliases.getOrElse(networkName) { networkName } ,
    adUnitId,
    if (revenue > 0) AdRevenue(revenue, "USD") else null,
    this
  )
}
