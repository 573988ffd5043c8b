/*
 * Bridges the SdkXComponent interface to AppLovin MAX, Firebase Analytics and Remote Config,
 * Adjust, Umeng, the YF data agent, AdCard, rating, feedback and purchase verification.
 * initAdapter must run first, from the Application: it reads the channel and config flags, starts
 * AppLovin, and decides whether the consent step must wait for AppLovin. launchFlow then runs the
 * requested launch actions one at a time. When every action succeeds, it sets up analytics, starts
 * ads or defers them until AppLovin reports in, and calls the caller back. Events and user
 * properties sent to a platform that is not ready yet are kept in pendingEvents, and
 * flushPendingEvents replays them once that platform comes up.
 */
package app.ads

import adcard.AdCard
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.ixtafen.ads.attachActivity
import com.ixtafen.ads.getConfigValue
import com.ixtafen.ads.getCurrentActivity
import com.ixtafen.ads.getDeviceUniqueId
import com.ixtafen.ads.getSdkPrefs
import com.ixtafen.ads.hasValue
import com.ixtafen.ads.initApplication
import com.ixtafen.ads.initIap
import com.ixtafen.ads.initUmeng
import com.ixtafen.ads.initYF
import com.ixtafen.ads.isDebug
import com.ixtafen.ads.isNetworkAvailable
import com.ixtafen.ads.isTestMode
import com.ixtafen.ads.isYFInited
import com.ixtafen.ads.logError
import com.ixtafen.ads.log
import com.ixtafen.ads.onLaunchFlowFinished
import com.ixtafen.ads.preInitSdks
import com.ixtafen.ads.registerActivityLifecycle
import com.ixtafen.ads.runOnUiThread
import com.ixtafen.ads.saveChannel
import com.ixtafen.ads.setGdprApplies
import com.ixtafen.ads.setYFUserProperty
import com.ixtafen.ads.showDialog
import com.ixtafen.ads.showPolicyPage
import com.ixtafen.sdkx.EventEndPoint
import com.ixtafen.sdkx.LaunchAction
import com.ixtafen.sdkx.Purchase
import com.ixtafen.sdkx.SdkXComponent
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.yifants.sdk.purchase.GIAPConfig
import debug.DebugLog
import feedback.dialog.FeedbackDialogs
import iap.verify.OrderVerifier
import java.util.concurrent.CopyOnWriteArrayList
import listener.ExitListenerWithResult
import app.dialog.ConsentDialog
import rate.RateDialog

/**
 * SDKX 组件实现：对接 AppLovin Max、Firebase、Adjust、友盟等平台。
 */
object SdkXAdapter : SdkXComponent {

    /**
     * Replaced by the manifest meta-data value APP_STORE in initAdapter when present, and also
     * passed to AdCard.init.
     */
    private var channel = "Google Play"
    /**
     * Read at the end of launchFlowStep; once showPolicy takes its consent-dialog path this is
     * false and no splash ad is scheduled after the flow.
     */
    private var showSplashAfterFlow = true
    /**
     * Holds the last action of the requested list and is reported to the caller when the whole
     * flow succeeds; an empty list leaves the previous value.
     */
    private var launchAction = LaunchAction.SHOW_POLICY

    /**
     * Becomes true only in onAppLovinInitialized, which runs from the AppLovin init callback, so
     * it is read across threads.
     */
    @Volatile
    private var initialized = false
    /**
     * A single slot that runs once AppLovin is initialized; showPolicy and launchFlowStep both
     * write it, and a later write replaces an earlier one.
     */
    private var pendingInitCallback: (() -> Unit)? = null

    /**
     * Set only on the non-CMP path of showPolicy; when true, launchFlowStep leaves analytics setup
     * to showPolicy.
     */
    private var policyFlowStarted = false
    @Volatile
    private var maxCmpEnabled = false
    @Volatile
    private var policy2Required = false
    /**
     * Non-null only when the google_app_id string resource exists; while it is null, Firebase
     * events and properties are skipped and remote config reads return empty.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null
    @Volatile
    private var callbackReady = false
    private var deferredCallback: (() -> Unit)? = null
    @Volatile
    private var umengReady = false
    @Volatile
    private var adjustReady = true
    @Volatile
    private var umengIdPresent = false
    @Volatile
    private var adCardReady = false
    // 对应平台尚未就绪时缓存的事件与用户属性
    private val pendingEvents = CopyOnWriteArrayList<CacheEvent>()
    /**
     * Assigned first thing in initAdapter; the Umeng calls in trackEvent use it as their context.
     */
    private lateinit var app: Application

    /**
     * Runs the callback at once if Remote Config is already activated; otherwise it keeps only
     * this one callback, so a second call before activation replaces the first.
     */
    fun runWhenInitialized(callback: () -> Unit) {
        if (callbackReady) {
            callback.invoke()
        } else {
            deferredCallback = callback
        }
    }

    fun isCallbackReady(): Boolean = callbackReady

    /**
     * Setting this to true does not run deferredCallback; only the success listener in
     * setupAnalytics does that.
     */
    fun setCallbackReady(ready: Boolean) {
        callbackReady = ready
    }

    override fun getChannel(): String = channel

    override fun getUniqueId(): String = getDeviceUniqueId()

    /**
     * Two internal keys return AdManager flags as "true" or "false" strings, and keys starting
     * with sdkXInternal_initWithFeature trigger a feature init and return an empty string; every
     * other key is read from Remote Config.
     */
    override fun getOnlineParam(key: String): String {
        if (key == "sdkXInternal_isReplaceNotFillVideoToInterstitial") {
            return AdManager.videoFromFallback.toString()
        }
        if (key == "sdkXInternal_isHighValueInterstitialReplaceVideo") {
            return AdManager.videoFromHighValue.toString()
        }
        if (key.startsWith("sdkXInternal_initWithFeature")) {
            // The feature name is the text after the last underscore, so a key ending in "_banner"
            // passes "banner" to AdManager.initWithFeature on the UI thread.
            getCurrentActivity().runOnUiThread { sendInitFeature(key) }
            return ""
        }

        val value = getRemoteString(key)
        // An empty eCPM layer value, whether missing remotely or because Firebase is absent, sets
        // AdManager.featureFlag, and nothing here clears it.
        if ((key == "videoEcpmLayers" || key == "interstitialEcpmLayers") && value.isEmpty()) {
            AdManager.featureFlag = true
        }
        return value
    }

    override fun launchFlow(
        activity: AppCompatActivity,
        actions: List<LaunchAction>?,
        callback: (LaunchAction, Boolean) -> Unit
    ) {
        attachActivity(activity)
        // A null list means the flow runs only SHOW_POLICY.
        val actionList = actions ?: listOf(LaunchAction.SHOW_POLICY)

        val actionMap = mapOf<LaunchAction, (AppCompatActivity, (Boolean) -> Unit) -> Unit>(
            LaunchAction.CHECK_PERMISSIONS to this::skipAction,
            LaunchAction.SHOW_POLICY to this::showPolicy,
            LaunchAction.LOGIN to this::skipAction,
            LaunchAction.CHECK_REAL_NAME to this::skipAction,
            LaunchAction.CHECK_GAME_TIME to this::skipAction,
        )

        if (actionList.isNotEmpty()) {
            launchAction = actionList.last()
        }

        // firebaseAnalytics is assigned inside this UI-thread block, so Firebase calls made before
        // the block runs are skipped.
        runOnUiThread {
            val googleAppId = StringResourceLookup(activity).getString("google_app_id")
            if (hasValue(googleAppId)) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
            }
        }

        // Every requested action must be one of the five keys above; any other value makes the !!
        // throw.
        val steps = actionList.map { action -> actionMap[action]!! to action }
        launchFlowStep(steps, 0, activity, callback)
    }

    /**
     * Passes the purchase fields to OrderVerifier with the purchase type lowercased and the last
     * two arguments left null.
     */
    override fun verifyPurchase(purchase: Purchase) {
        OrderVerifier.getInstance().verifyPurchaseDefault(
            purchase.type.toString().lowercase(),
            purchase.skuId,
            purchase.price,
            purchase.priceMicros,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseToken,
            purchase.purchaseTime,
            null,
            null
        )
    }

    /**
     * YF, Adjust and Umeng events are cached in pendingEvents while their platform is not ready;
     * Firebase events are sent only when firebaseAnalytics exists and are never cached; other
     * endpoints are ignored.
     */
    override fun trackEvent(endPoint: EventEndPoint, key: String, params: Map<String, Any?>?) {
        when (endPoint) {
            EventEndPoint.YF -> {
                if (isYFInited()) {
                    YFDataAgent.trackEvents(key, params)
                } else {
                    pendingEvents.add(CacheEvent(true, endPoint, key, params))
                }
            }
            EventEndPoint.ADJUST -> {
                if (adjustReady) {
                    val event = AdjustEvent(key)
                    params?.let { p ->
                        if (p.containsKey("revenue")) {
                            event.setRevenue(p["revenue"].toString().toDouble(), "USD")
                        }
                        if (p.containsKey("partner")) {
                            // Partner and callback parameters are packed as "name@value", so
                            // "level@5" becomes name "level" and value "5". Text after a second
                            // "@" is dropped, and a value without "@" makes pair[1] throw.
                            val pair = p["partner"].toString().split("@")
                            event.addPartnerParameter(pair[0], pair[1])
                        }
                        if (p.containsKey("callback")) {
                            val pair = p["callback"].toString().split("@")
                            event.addCallbackParameter(pair[0], pair[1])
                        }
                    }
                    Adjust.trackEvent(event)
                } else {
                    pendingEvents.add(CacheEvent(true, endPoint, key, params))
                }
            }
            EventEndPoint.FIREBASE -> {
                firebaseAnalytics?.logEvent(
                    key,
                    if (params == null) Bundle() else toBundle(*params.toList().toTypedArray())
                )
            }
            EventEndPoint.UMENG -> {
                if (umengIdPresent) {
                    if (umengReady) {
                        // A null or empty map uses the plain onEvent call; a map with entries goes
                        // through onEventObject.
                        if (params.isNullOrEmpty()) {
                            MobclickAgent.onEvent(app, key)
                        } else {
                            MobclickAgent.onEventObject(app, key, params)
                        }
                    } else {
                        pendingEvents.add(CacheEvent(true, endPoint, key, params))
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * YF properties are cached with their value until YF is initialized, and Firebase receives the
     * value as a string; other endpoints ignore the call.
     */
    override fun setUserProperty(endPoint: EventEndPoint, key: String, value: Any) {
        when (endPoint) {
            EventEndPoint.YF -> {
                if (isYFInited()) {
                    setYFUserProperty(key, value)
                } else {
                    pendingEvents.add(CacheEvent(false, endPoint, key, null, value))
                }
            }
            EventEndPoint.FIREBASE -> {
                firebaseAnalytics?.setUserProperty(key, value.toString())
            }
            else -> {}
        }
    }

    /**
     * Stays false until AdCard.init has run on the UI thread, which requires sdkX_ixtafen_app_id.
     */
    override fun hasAdCard(): Boolean = adCardReady && AdCard.hasAdCard(getCurrentActivity())

    /**
     * Does nothing until AdCard is initialized; after that, the parameters are pushed and the card
     * is shown on the UI thread.
     */
    override fun showAdCard(eventParams: Map<String, Any?>) {
        if (adCardReady) {
            getCurrentActivity().runOnUiThread { pushAdCardEvents(eventParams) }
        }
    }

    /**
     * Needs the current activity to be an AppCompatActivity and both sdkX_ixtafen_app_id and
     * sdkX_ixtafen_app_secret to be configured; otherwise it logs an error and returns.
     */
    override fun showFeedback() {
        val current = getCurrentActivity()
        if (current !is AppCompatActivity) {
            logError("currentActivity is not AppCompatActivity")
            return
        }
        val appId = getConfigValue("sdkX_ixtafen_app_id")
        val appSecret = getConfigValue("sdkX_ixtafen_app_secret")
        if (!hasValue(appId) || !hasValue(appSecret)) {
            logError("miss ixtafen_app_id or ixtafen_app_secret")
            return
        }
        // versionName may be null; openFeedback turns that into an empty string.
        val versionName = current.packageManager.getPackageInfo(current.packageName, 0).versionName
        current.runOnUiThread { openFeedback(current, versionName, appId, appSecret) }
    }

    override fun showRateDialog(activity: Activity, isFromPopUp: Boolean) {
        // -1 means no cloud id, because showRateDialogOnUi sets one only when it is zero or more.
        showRateDialog(activity, isFromPopUp, -1)
    }

    /**
     * Has the same preconditions as showFeedback; the popup_window event is tracked only after
     * they pass, and the dialog is then built on the UI thread.
     */
    override fun showRateDialog(
        activity: Activity,
        isFromPopUp: Boolean,
        cloudId: Int,
        callback: ((Int) -> Unit)?
    ) {
        val appActivity = activity as? AppCompatActivity
        if (appActivity == null) {
            logError("activity is not AppCompatActivity")
            return
        }
        val appId = getConfigValue("sdkX_ixtafen_app_id")
        val appSecret = getConfigValue("sdkX_ixtafen_app_secret")
        if (!hasValue(appId) || !hasValue(appSecret)) {
            logError("miss ixtafen_app_id or ixtafen_app_secret")
            return
        }
        trackEvent(EventEndPoint.YF, "popup_window", mapOf("popup_id" to "rate"))
        appActivity.runOnUiThread { showRateDialogOnUi(appActivity, appId, appSecret, isFromPopUp, cloudId, callback) }
    }

    /**
     * With the AppLovin consent flow on, the configured policy URL opens in whichever app handles
     * VIEW intents, and nothing happens if no app does; otherwise the built-in policy page is
     * shown.
     */
    override fun showPrivatePolicy(activity: Activity) {
        if (maxCmpEnabled) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getConfigValue("sdkX_policy_url")))
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            }
        } else {
            showPolicyPage(activity, true)
        }
    }

    override fun showTerms(activity: Activity) {
        // Falls back to the built-in page, with the second argument false, when the CMP is off or
        // no terms URL is configured.
        if (maxCmpEnabled && hasValue(getConfigValue("sdkX_terms_url"))) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getConfigValue("sdkX_terms_url")))
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            }
        } else {
            showPolicyPage(activity, false)
        }
    }

    override fun checkNetworkAvailable(activity: Activity): Boolean = isNetworkAvailable(activity)

    /**
     * Must run before the other entry points because it sets app, the channel and the CMP and
     * Umeng flags. AppLovin starts asynchronously; the extra SDKs start right away when no consent
     * is pending, or from the AppLovin callback when it is.
     */
    fun initAdapter(context: Application) {
        app = context
        initApplication(context)
        registerActivityLifecycle(context)

        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData
        if (metaData?.containsKey("APP_STORE") == true) {
            channel = metaData["APP_STORE"].toString()
            saveChannel(channel)
        }

        maxCmpEnabled = getConfigValue("sdkX_max_cmp").toBoolean()
        umengIdPresent = hasValue(getConfigValue("sdkX_umengId"))

        val sdkSettings = AppLovinSdkSettings(context)
        // AppLovin's exception handler is turned off in every build, while the creative debugger
        // is turned off only outside debug builds.
        sdkSettings.setExceptionHandlerEnabled(false)
        if (!isDebug()) {
            sdkSettings.setCreativeDebuggerEnabled(false)
        }

        val unitIds = getAdUnitIds(context)
        // A null result leaves AppLovin's default initialization ad units.
        if (unitIds != null) {
            sdkSettings.setInitializationAdUnitIds(unitIds)
        }

        if (maxCmpEnabled) {
            sdkSettings.termsAndPrivacyPolicyFlowSettings.isEnabled = true
            sdkSettings.termsAndPrivacyPolicyFlowSettings.privacyPolicyUri = Uri.parse(
                getConfigValue("sdkX_policy_url")
            )
            val terms = getConfigValue("sdkX_terms_url")
            if (hasValue(terms)) {
                sdkSettings.termsAndPrivacyPolicyFlowSettings.termsOfServiceUri = Uri.parse(terms)
            }
            // Debug builds treat the user as being in a GDPR region, so the consent flow can be
            // seen.
            if (isDebug()) {
                sdkSettings.termsAndPrivacyPolicyFlowSettings.debugUserGeography =
                    AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR
            }
        }

        // Computed before initializeSdk so that the callback receives this launch's value.
        policy2Required =
            maxCmpEnabled && !getSdkPrefs(context).getBoolean("isAcceptPolicy2", false)

        val initExtra: () -> Unit = { initExtraSdks(context) }
        AppLovinSdk.getInstance(sdkSettings, context).apply {
            mediationProvider = "max"
            initializeSdk { config ->
                onAppLovinInitialized(policy2Required, initExtra, context, config)
            }
        }

        // The last argument is false while consent is still pending.
        preInitSdks(context, false, true, !policy2Required)

        if (isTestMode() || isDebug()) {
            GIAPConfig.setDebugAble(true)
        }

        initIap(context)

        // Pairs with onAppLovinInitialized, which calls initExtra only when policy2Required was
        // true, so exactly one of the two paths runs it.
        if (!policy2Required) {
            initExtra.invoke()
        }
    }

    /**
     * All parameters are stored before show is called, so the card sees them.
     */
    private fun pushAdCardEvents(params: Map<String, Any?>) {
        params.forEach { (key, value) ->
            AdCard.putEventParam(key, value)
        }
        AdCard.show(getCurrentActivity())
    }

    private fun openFeedback(
        activity: AppCompatActivity,
        versionName: String?,
        appId: String,
        appSecret: String
    ) {
        FeedbackDialogs.createDialogWithTitles(activity, versionName ?: "", appId, appSecret)
    }

    private fun showRateDialogOnUi(
        activity: AppCompatActivity,
        appId: String,
        appSecret: String,
        isFromPopUp: Boolean,
        cloudId: Int,
        callback: ((Int) -> Unit)?
    ) {
        val builder = RateDialog.Builder()
        // A negative id, such as the -1 from the short overload, leaves the builder's default.
        if (cloudId >= 0) {
            builder.setCloudId(cloudId)
        }
        builder.create(activity, appId, appSecret, isFromPopUp)
            .setOnRateListener(object : RateDialog.OnRateListener {
                override fun onRate(score: Int) {
                    // The score is sent as a string flag (a score of 4 becomes flags "4"), and
                    // then the caller's callback gets the raw number.
                    trackEvent(
                        EventEndPoint.YF,
                        "button_click",
                        mapOf("button_id" to "rate", "flags" to "$score")
                    )
                    callback?.invoke(score)
                }
            })
            .show()
    }

    /**
     * Handles the SHOW_POLICY step. Without the CMP, a saved agreement runs the full analytics
     * setup and the flow continues; otherwise the consent dialog is shown, and leaving it ends the
     * launch flow with SHOW_POLICY and false.
     */
    private fun showPolicy(activity: AppCompatActivity, callback: (Boolean) -> Unit) {
        if (maxCmpEnabled) {
            val accepted = getSdkPrefs(activity).getBoolean("isAcceptPolicy2", false)
            // With the AppLovin consent flow enabled, this step can wait. If AppLovin has not
            // finished initializing and the policy was never accepted, the callback is stored.
            // onAppLovinInitialized then runs it. Either way isAcceptPolicy2 is recorded.
            val accept = {
                getSdkPrefs(activity).edit {
                    putBoolean("isAcceptPolicy2", true)
                }
                callback(true)
            }
            if (!initialized && !accepted) {
                pendingInitCallback = accept
            } else {
                accept()
            }
            return
        }

        // Tells launchFlowStep that analytics setup happens here.
        policyFlowStarted = true
        // Either ConsentDialog's own record or the saved isAcceptPolicy flag counts as agreement.
        if (ConsentDialog.isAgreed(activity) || getSdkPrefs(activity).getBoolean("isAcceptPolicy", false)) {
            setupAnalytics(activity, resetConfigCache = true, activateResult = true)
            callback(true)
            return
        }

        // Clearing showSplashAfterFlow stops launchFlowStep from scheduling showSplashAd
        // once the dialog path is taken.
        showSplashAfterFlow = false
        // With reset true and activate false, only the Remote Config fetch runs; Umeng waits for
        // agreement.
        setupAnalytics(activity, resetConfigCache = true, activateResult = false)
        val listener = object : ExitListenerWithResult {
            override fun onExit() {
                // Umeng is told that consent was refused before the flow reports failure.
                UMConfigure.submitPolicyGrantResult(activity, false)
                callback(false)
            }

            override fun onAgree() {
                getSdkPrefs(activity).edit {
                    putBoolean("isAcceptPolicy", true)
                }
                // With reset false and activate false, only the Umeng part runs: init, replay of
                // cached Umeng events, and AdManager.init if AppLovin is ready.
                setupAnalytics(activity, resetConfigCache = false, activateResult = false)
                callback(true)
            }
        }
        showDialog(ConsentDialog.builder(activity).setStyle(2).setListener(listener), activity)
    }

    /**
     * Used for every action except SHOW_POLICY, and it always lets the flow continue.
     */
    private fun skipAction(activity: AppCompatActivity, callback: (Boolean) -> Unit) {
        callback(true)
    }

    /**
     * AdCard starts only when sdkX_ixtafen_app_id is configured, while OrderVerifier is
     * initialized in every case; both run on the UI thread.
     */
    private fun initExtraSdks(context: Context) {
        val appId = getConfigValue("sdkX_ixtafen_app_id").takeIf { hasValue(it) }
        if (appId != null) {
            runOnUiThread {
                if (isTestMode() || isDebug()) {
                    DebugLog.setEnabled(true)
                    AdCard.setDebug(true)
                }
                AdCard.init(context, appId, channel)
                adCardReady = true
                log("IxtafenAdCard inited")
            }
        }
        runOnUiThread { OrderVerifier.getInstance().init(context) }
    }

    /**
     * Runs steps[index] and moves to the next step from inside its callback, so steps run one at a
     * time even when a step waits on a dialog or on AppLovin. The first false stops the chain and
     * reports that step's action; after the last step, the finishing work below runs.
     */
    private fun launchFlowStep(
        steps: List<Pair<(AppCompatActivity, (Boolean) -> Unit) -> Unit, LaunchAction>>,
        index: Int,
        activity: AppCompatActivity,
        finalCallback: (LaunchAction, Boolean) -> Unit
    ) {
        if (index < steps.size) {
            steps[index].first.invoke(activity) {
                if (it) {
                    launchFlowStep(steps, index + 1, activity, finalCallback)
                } else {
                    finalCallback.invoke(steps[index].second, false)
                }
            }
            return
        }

        // When showPolicy has already set up analytics, ads start here only if AppLovin is ready;
        // otherwise the full analytics setup runs now.
        if (policyFlowStarted) {
            if (initialized) {
                AdManager.init(activity)
            }
        } else {
            setupAnalytics(activity, resetConfigCache = true, activateResult = true)
        }

        // If AppLovin is not ready, ads start from onAppLovinInitialized instead; this replaces
        // any callback already in that slot.
        if (!initialized) {
            pendingInitCallback = {
                AdManager.init(activity)
            }
        } else if (showSplashAfterFlow) {
            // Posted to the main executor rather than run inline, so the splash ad is shown after
            // this call returns.
            ContextCompat.getMainExecutor(activity).execute { showSplashAd() }
        }

        AdManager.splashAutoShow = false

        // In a launch where CMP consent was pending, YF starts only here, after the policy step,
        // and cached YF events are replayed.
        if (policy2Required) {
            initYF(activity)
            flushPendingEvents(EventEndPoint.YF)
        }

        onLaunchFlowFinished(activity)
        finalCallback.invoke(launchAction, true)
    }

    private fun showSplashAd() {
        AdManager.showSplashAd(true)
    }

    /**
     * The two flags choose what runs: (true, true) fetches Remote Config and starts Umeng, (true,
     * false) only fetches, and (false, false) only starts Umeng. The fetch also needs
     * firebaseAnalytics to be set.
     */
    private fun setupAnalytics(
        activity: AppCompatActivity,
        resetConfigCache: Boolean,
        activateResult: Boolean
    ) {
        if (firebaseAnalytics != null && (activateResult || resetConfigCache)) {
            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(
                FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build()
            )
            FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnSuccessListener {
                // After the first successful activation, the deferred callback runs once and is
                // cleared.
                setCallbackReady(true)
                deferredCallback?.invoke()
                deferredCallback = null
            }
        }

        if (activateResult || !resetConfigCache) {
            initUmeng(activity)
            flushPendingEvents(EventEndPoint.UMENG)
            // AdManager.init can also be called from launchFlowStep and from the pending AppLovin
            // callback.
            if (initialized) {
                AdManager.init(activity)
            }
        }
    }

    /**
     * Returns an empty string when Firebase was not set up, so callers cannot tell a missing key
     * from missing Firebase.
     */
    fun getRemoteString(key: String): String {
        return firebaseAnalytics?.let {
            FirebaseRemoteConfig.getInstance().getString(key)
        } ?: ""
    }

    private fun onAppLovinInitialized(
        consentPending: Boolean,
        initExtra: () -> Unit,
        context: Application,
        config: AppLovinSdkConfiguration
    ) {
        // consentPending carries policy2Required. Extra SDKs start here only when consent was still
        // needed; otherwise initAdapter starts them, so each path starts them once.
        if (consentPending) {
            initExtra.invoke()
        }
        // Whether GDPR applies is taken from the geography that AppLovin reports.
        setGdprApplies(
            context,
            config.consentFlowUserGeography ==
                AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR
        )
        // Set before the pending callback runs, so that code, such as the accept step in
        // showPolicy, sees AppLovin as ready.
        initialized = true
        pendingInitCallback?.invoke()
        pendingInitCallback = null
        // The broadcast is limited to this app's own package.
        context.sendBroadcast(
            Intent("APPLOVIN_INITIALIZED").apply {
                setPackage(context.packageName)
            }
        )
        log("AppLovinSdk inited")
    }

    /**
     * Marks UMENG or ADJUST as ready before replaying, so the replayed calls are sent instead of
     * cached again; YF has no flag here and relies on isYFInited.
     */
    private fun flushPendingEvents(endPoint: EventEndPoint) {
        when (endPoint) {
            EventEndPoint.UMENG -> umengReady = true
            EventEndPoint.ADJUST -> adjustReady = true
            else -> {}
        }
        if (pendingEvents.isEmpty()) return
        // Matching entries are collected first and removed only after the replay; the list is
        // copy-on-write, so iteration works on a snapshot.
        val matched = ArrayList<CacheEvent>()
        for (event in pendingEvents) {
            if (event.endPoint == endPoint) matched.add(event)
        }
        for (event in matched) {
            if (event.isEvent) {
                trackEvent(endPoint, event.key, event.params)
            } else {
                // Cached property entries always carry a value, because setUserProperty stores
                // one, so the !! holds.
                setUserProperty(endPoint, event.key, event.value!!)
            }
        }
        pendingEvents.removeAll(matched.toSet())
    }

    /**
     * Runs from the UI-thread post in getOnlineParam and uses whichever activity is current at
     * that moment.
     */
    private fun sendInitFeature(key: String) {
        AdManager.initWithFeature(
            getCurrentActivity(),
            key.split("_").last()
        )
    }
}
