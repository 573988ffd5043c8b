package com.ixtafen.ads

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.ixtafen.sdkx.sdkX
import com.umeng.commonsdk.UMConfigure
import debug.DebugLog

private const val TAG = "sdkX"

/**
 * Starts the analytics SDKs at app start. Umeng is fully started (umengInit) or only pre-initialised before
 * consent (umengPreInit); YF starts when dataInit is set, otherwise initYF starts it after consent. Adjust starts
 * whenever an Adjust app token is set.
 */
fun preInitSdks(app: Application, umengInit: Boolean, umengPreInit: Boolean, dataInit: Boolean) {
    val umengId = getConfigValue("sdkX_umengId")
    if (hasValue(umengId)) {
        if (umengInit) {
            UMConfigure.init(app, umengId, sdkX.getChannel(), UMConfigure.DEVICE_TYPE_PHONE, null)
        } else if (umengPreInit) {
            UMConfigure.preInit(app, umengId, sdkX.getChannel())
        }
    }
    val adjustId = getConfigValue("sdkX_adjustId")
    if (hasValue(adjustId)) {
        val environment = if (isDebug()) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        Adjust.onCreate(AdjustConfig(app, adjustId, environment))
    }
    if (dataInit) {
        YFDataAgent.init(app, getConfigValue("sdkX_ixtafen_app_id"))
    }
}

/**
 * Starts Umeng after the user agreed, when an Umeng app key is set.
 */
fun initUmeng(activity: AppCompatActivity) {
    val umengId = getConfigValue("sdkX_umengId")
    if (hasValue(umengId)) {
        UMConfigure.submitPolicyGrantResult(activity, true)
        UMConfigure.init(activity, umengId, sdkX.getChannel(), UMConfigure.DEVICE_TYPE_PHONE, null)
    }
}

fun initYF(activity: AppCompatActivity) {
    YFDataAgent.init(activity, getConfigValue("sdkX_ixtafen_app_id"))
}

fun isYFInited(): Boolean = YFDataAgent.isInited()

fun setYFUserProperty(key: String, value: Any) {
    YFDataAgent.trackUserSet(mapOf(key to value))
}

/**
 * Stored where IAB TCF consent readers look for it (the default preferences' IABTCF_gdprApplies: 1 or 0).
 */
fun setGdprApplies(context: Context, applies: Boolean) {
    context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        .edit { putInt("IABTCF_gdprApplies", if (applies) 1 else 0) }
}

/**
 * Written only while DebugLog is enabled (debug builds and test mode).
 */
fun log(message: String) {
    if (DebugLog.isEnabled()) Log.i(TAG, message)
}

fun logError(message: String) {
    Log.e(TAG, message)
}

/**
 * Runs the block; an exception is logged and goes no further.
 */
fun runSafely(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        logError("runSafely: $e")
    }
}

/**
 * Runs setup; when the Amazon SDK is missing (LinkageError) or setup throws, runs onUnavailable instead.
 */
fun runAmazonSetup(onUnavailable: () -> Unit, setup: () -> Unit) {
    try {
        setup()
    } catch (e: LinkageError) {
        logError("Amazon SDK unavailable: $e")
        onUnavailable()
    } catch (e: Exception) {
        logError("Amazon SDK setup failed: $e")
        onUnavailable()
    }
}
