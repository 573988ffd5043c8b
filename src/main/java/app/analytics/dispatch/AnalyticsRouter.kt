package app.analytics.dispatch

import android.content.Context
import app.analytics.AnalyticsTracker
import app.analytics.defaults.DefaultTracker
import listener.ListenerRegistry

/**
 * Dispatches analytics calls to the configured providers.
 */
object AnalyticsRouter {
    /**
     * Supported analytics providers.
     *
     * Each provider forwards through [AnalyticsRouter] into the shared
     * [AnalyticsTracker].
     */
    enum class AnalyticsProvider(val code: Int) {
        /** Firebase analytics */
        FIREBASE(1),
        /** Umeng analytics */
        UMENG(2),
        /** Yifan analytics */
        YIFAN(4);

        /** True while this provider is actively dispatching through AnalyticsRouter. */
        var isInDispatch: Boolean = false
            /**
             * Only runDispatching changes this flag. Each enum constant is a single shared
             * instance, so the flag is visible process-wide for that provider.
             */
            private set

        fun isEnabled() = isInDispatch

        fun channelCode() = code

        /** Runs [block] with [isInDispatch] set for its duration. */
        private fun runDispatching(block: () -> Unit) {
            // The flag is set before the call, so code reached from inside the block sees it as
            // true.
            isInDispatch = true
            block()
            // It is cleared only after the block returns.
            isInDispatch = false
        }

        /**
         * Forwards an event to the configured providers.
         */
        fun logEvent(context: Context, event: String, params: Map<*, *>) {
            // The provider itself is not passed on. Every constant reaches the same tracker, and
            // only isInDispatch shows which entry was used.
            runDispatching { AnalyticsRouter.logEvent(context, event, params) }
        }

        /**
         * Forwards a user property to the configured providers.
         */
        fun setUserProperty(context: Context, propertyName: String, propertyValue: Any) {
            runDispatching { AnalyticsRouter.setUserProperty(context, propertyName, propertyValue) }
        }
    }

    /** Firebase provider. */
    @JvmStatic
    val firebaseProvider: AnalyticsProvider = AnalyticsProvider.FIREBASE

    /** Umeng provider. */
    @JvmStatic
    val umengProvider: AnalyticsProvider = AnalyticsProvider.UMENG

    /** Yifan provider. */
    @JvmStatic
    val yifanProvider: AnalyticsProvider = AnalyticsProvider.YIFAN

    /** The provider the dialogs log through: their popup and button events go to YF. */
    @JvmStatic
    fun getProvider(): AnalyticsProvider = yifanProvider

    /** Empty provider list; not read anywhere. */
    private var providers: Array<AnalyticsProvider> = arrayOf()

    /** Registry handed to the global dispatcher. */
    private var listenerRegistry: ListenerRegistry = ListenerRegistry()

    /** The global dispatcher used by all provider entrypoints. */
    private var dispatcher: AnalyticsTracker = AnalyticsTracker(listenerRegistry)

    /** Always null. */
    @JvmStatic
    val isStandardDispatch: DefaultTracker?
        get() = null

    /** Default dispatcher entrypoint for [AnalyticsProvider.logEvent]. */
    @JvmStatic
    fun logEvent(context: Context, event: String, params: Map<*, *>) {
        // All provider entrypoints converge here, on the one tracker built with listenerRegistry.
        @Suppress("UNCHECKED_CAST")
        dispatcher.trackEvent(context, event, params as Map<String, Any>)
    }

    /** Default dispatcher entrypoint for [AnalyticsProvider.setUserProperty]. */
    @JvmStatic
    fun setUserProperty(context: Context, propertyName: String, propertyValue: Any) {
        dispatcher.setUserProperty(context, propertyName, propertyValue)
    }
}
