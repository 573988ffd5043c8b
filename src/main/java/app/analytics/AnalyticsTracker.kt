/*
 * Sends each analytics event or user property to Firebase, Umeng and YF, depending on which SDK
 * classes are present and which router providers are switched on, with per-channel fallbacks when
 * no provider is on. trackEvent merges the default parameters with the call's own, sends the
 * result to every active channel, and sums the channel codes those channels return. It then hands
 * the event and that sum to local listeners, the debug tracker, the bridge and the debug logger.
 * setUserProperty follows the same path but covers only Firebase and YF, and it also records the
 * value in LocalStore.
 */
package app.analytics

import android.content.Context
import android.os.Bundle
import bridge.AnalyticsBridge
import app.analytics.dispatch.AnalyticsRouter
import app.debug.DebugTracker
import com.ixtafen.pool.AppStatePool
import com.ixtafen.sdkx.EventEndPoint
import com.ixtafen.sdkx.sdkX
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.google.firebase.analytics.FirebaseAnalytics
import com.umeng.analytics.MobclickAgent
import app.prefs.LocalStore
import app.logging.DebugLogger
import listener.ListenerRegistry
import property.PrefixedPropertyImpl
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * 满足打点需求的时候需要区分是哪些任务走了友盟，哪些走了YF，哪些走了firebase，在要有几个开关能够控制哪些走谁
 */
open class AnalyticsTracker(private val listeners: ListenerRegistry) {

    /**
     * This flag is shared by every instance. It only cancels Umeng's fallback branch, never an
     * explicitly enabled Umeng provider.
     */
    companion object {
        /** 为 true 时友盟不再走降级开关 */
        private var umengBlocked = false
    }

    //  打点模块开关（初始化探测后全开）
    private var firebaseEnabled    = false
    private var umengEnabled       = false
    private var yfEnabled          = false
    private var sdkxEnabled        = false

    //  降级开关（没有任何渠道被显式启用时是否上报）
    private var firebaseFallback   = false
    private var umengFallback      = false
    private var yfFallback         = false

    //  sdkX 全量上报开关：true=全部走 sdkX，false=回退直调
    private var sdkxTrackAll = false

    //  全局默认事件属性
    private val defaultParams = ConcurrentHashMap<String, Any>()

    /**
     * The flags are probed in the constructor, so they are fixed before any tracking call reads
     * them.
     */
    init {
        initFlags()
        // A tag such as "pp_level" yields PrefixedPropertyImpl("level"); any other tag, or one
        // that is not a String, yields null.
        AppStatePool.instance.registerCreator { tag ->
            if (tag is String && tag.startsWith("pp_")) PrefixedPropertyImpl(tag.substring(3)) else null
        }
    }

    // ─── 初始化开关（探测各 SDK 是否接入，全默认启用） ───────────────────

    private fun initFlags() {
        // Resolving a class literal throws when the SDK class is missing at runtime; the catch
        // then leaves that channel's flag false.
        try { FirebaseAnalytics::class.java; firebaseEnabled = true } catch (_: Throwable) {}
        try { MobclickAgent::class.java;     umengEnabled    = true } catch (_: Throwable) {}
        try { YFDataAgent::class.java;       yfEnabled       = true } catch (_: Throwable) {}
        try { sdkX::class.java;              sdkxEnabled     = true } catch (_: Throwable) {}
    }

    // ─── 各 SDK 子开关 ────────────────────────────────────────────────────

    fun isSdkxActive() = sdkxEnabled && sdkxTrackAll

    /**
     * An explicitly enabled Firebase provider wins. If only Umeng or YF is enabled, Firebase is
     * skipped, and with no provider enabled the fallback flag decides.
     */
    private fun isFirebaseActive(): Boolean {
        if (!firebaseEnabled) return false
        return when {
            AnalyticsRouter.firebaseProvider.isEnabled() -> true
            AnalyticsRouter.umengProvider.isEnabled() || AnalyticsRouter.yifanProvider.isEnabled() -> false
            else -> firebaseFallback
        }
    }

    protected fun isUmengActive(): Boolean {
        if (!umengEnabled) return false
        return when {
            AnalyticsRouter.umengProvider.isEnabled() -> true
            // The block is checked only after Umeng's own provider, so it cannot override an
            // explicit Umeng switch.
            umengBlocked
                    || AnalyticsRouter.firebaseProvider.isEnabled()
                    || AnalyticsRouter.yifanProvider.isEnabled() -> false
            else -> umengFallback
        }
    }

    protected fun isYfActive(): Boolean {
        if (!yfEnabled) return false
        return when {
            AnalyticsRouter.yifanProvider.isEnabled() -> true
            AnalyticsRouter.firebaseProvider.isEnabled() || AnalyticsRouter.umengProvider.isEnabled() -> false
            else -> yfFallback
        }
    }

    // ─── Firebase ─────────────────────────────────────────────────────────────

    private fun logFirebase(context: Context, event: String, params: Map<String, Any>?): Int {
        if (!isFirebaseActive()) return 0
        // Through sdkX the event is still counted as a Firebase send, and the channel code is
        // added as usual.
        if (isSdkxActive()) sdkX.trackEvent(EventEndPoint.FIREBASE, event, params)
        else FirebaseAnalytics.getInstance(context).logEvent(event, params?.toBundle())
        // Inactive channels return 0, so this code is the channel's whole contribution to the
        // total in trackEvent.
        return AnalyticsRouter.firebaseProvider.channelCode()
    }

    // ─── U-Mengs ───────────────────────────────────────────────────────────────

    private fun logUmeng(context: Context, event: String, params: Map<String, Any>?): Int {
        // A null map goes to onEvent and a non-null one to onEventObject; trackEvent itself always
        // passes a map.
        if (!isUmengActive()) return 0
        if (isSdkxActive()) sdkX.trackEvent(EventEndPoint.UMENG, event, params)
        else if (params == null) MobclickAgent.onEvent(context, event)
        else MobclickAgent.onEventObject(context, event, params)
        return AnalyticsRouter.umengProvider.channelCode()
    }

    // ─── 益凡 / YF ────────────────────────────────────────────────────────────

    private fun logYf(event: String, params: Map<String, Any>?): Int {
        if (!isYfActive()) return 0
        if (isSdkxActive()) sdkX.trackEvent(EventEndPoint.YF, event, params)
        else YFDataAgent.trackEvents(event, params)
        return AnalyticsRouter.yifanProvider.channelCode()
    }

    // ─── 工具 ─────────────────────────────────────────────────────────────────

    private fun Map<String, Any>.toBundle() = Bundle().apply {
        // Values of other types, such as lists, are stored as their toString form, since Bundle
        // has no generic setter.
        for ((k, v) in this@toBundle) when (v) {
            is Int     -> putInt(k, v)
            is Long    -> putLong(k, v)
            is Boolean -> putBoolean(k, v)
            is String  -> putString(k, v)
            is Float   -> putFloat(k, v)
            is Double  -> putDouble(k, v)
            else       -> putString(k, v.toString())
        }
    }

    fun trackEvent(context: Context, event: String, params: Map<String, Any>) {
        // This is a copy, so defaultParams stays unchanged. On a duplicate key the caller's value
        // replaces the default one.
        val mergedParams = HashMap<String, Any>(defaultParams)
        mergedParams.putAll(params)

        // For example, if only Firebase and YF are active, with codes a and b, then total is a +
        // b; with no active channel it is 0.
        val total = logFirebase(context, event, mergedParams) +
                    logUmeng(context, event, mergedParams) +
                    logYf(event, mergedParams)

        //  本地侧处理
        listeners.notifyListeners { onEvent(event, mergedParams) }
        // Local listeners and the debug tracker run even when no channel was active.
        DebugTracker.trackEvent(context, event, mergedParams)

        // The bridge receives the summed code, so it can tell which channels the event reached.
        AnalyticsBridge.onEvent(event, mergedParams, total)

        // 调试模式：打印事件日志
        // The log level comes from the channel total, so an event sent nowhere can be logged
        // differently.
        DebugLogger.currentLogger()?.log(event, mergedParams, DebugLogger.levelFor(total))
    }

    open fun setUserProperty(context: Context, key: String, value: Any) {
        val strValue = value.toString()
        var total = 0
        if (isFirebaseActive()) {
            // This checks sdkxEnabled rather than isSdkxActive, so properties go through sdkX
            // whenever sdkX is present, even with sdkxTrackAll off.
            if (sdkxEnabled) sdkX.setUserProperty(EventEndPoint.FIREBASE, key, value)
            else FirebaseAnalytics.getInstance(context).setUserProperty(key, strValue)
            total += AnalyticsRouter.firebaseProvider.channelCode()
        }
        // Umeng gets no user property here, so only the Firebase and YF codes can appear in total.
        if (isYfActive()) {
            if (sdkxEnabled) sdkX.setUserProperty(EventEndPoint.YF, key, value)
            else YFDataAgent.trackUserSet(mapOf(key to value))
            total += AnalyticsRouter.yifanProvider.channelCode()
        }

        //  本地侧处理
        LocalStore.record(key, strValue, "ew_analytics")
        // Listeners get the string form, while sdkX receives the original value.
        listeners.notifyListeners { onProperty(key, strValue) }
        DebugTracker.trackProperty(context, key, strValue)

        // As in trackEvent, the total is 0 when neither Firebase nor YF was active.
        AnalyticsBridge.onUserProperty(key, strValue, total)

        // 调试模式：打印属性日志
        DebugLogger.currentLogger()?.log("设置用户属性", "$key=$strValue", DebugLogger.levelFor(total))
    }
}
