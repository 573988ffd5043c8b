/*
 * Manages every ad format through one singleton. init reads local and remote config, builds a
 * loader for each configured ad unit, and gives videos and interstitials an optional backup
 * loader. All loaders share one listener chain of revenue trackers wrapped around adListenerHub.
 * hasAd and showAd use BaseAdLoader.pickBetter to choose between the primary and backup loaders,
 * and may let an interstitial stand in for a rewarded video. The public entry points share
 * initDone, disabledAdTypes and the pending banner request with the loading step. hasAd is false
 * and showAd fails, banners aside, until initAds has run.
 */
package app.ads

import android.app.Activity
import android.content.res.Resources
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.ixtafen.ads.HotSplashAd
import com.ixtafen.ads.MaxSplashAd
import com.ixtafen.ads.getConfigValue
import com.ixtafen.ads.hasValue
import com.ixtafen.ads.isDebug
import com.ixtafen.ads.prefs
import com.ixtafen.ads.runAmazonSetup
import com.ixtafen.ads.runSafely
import com.ixtafen.ads.skipNextSplash
import com.ixtafen.ads.systemProperty
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.AdsComponent
import com.ixtafen.sdkx.NativeAdParams
import com.ixtafen.sdkx.WrapAdListener
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray

object AdManager: AdsComponent {

    /**
     * Set once init gets past its early checks, so later init calls return at once.
     * initWithFeature sets it without checking.
     */
    @Volatile
    private var initStarted = false
    /**
     * Set to true only as the last step of initAds. Until then hasAd returns false and showAd
     * fails for everything except banners.
     */
    @Volatile
    private var initDone = false
    /**
     * The primary rewarded loader. backupVideoAd is built either from the same id with eCPM layers
     * or from the second video id when double loading is on.
     */
    private var videoAd: RewardedVideoAd? = null
    private var backupVideoAd: RewardedVideoAd? = null
    private var interstitialAd: InterstitialAdLoader? = null
    private var backupInterstitialAd: InterstitialAdLoader? = null
    private var bannerAd: BannerAd? = null
    private var hotSplashAd: HotSplashAd? = null
    /**
     * Only built when no MAX splash id is configured.
     */
    private var admobSplashAd: AppOpenAdLoader? = null
    private var maxSplashAd: MaxSplashAd? = null
    private var nativeAd: NativeAdController? = null
    /**
     * The innermost listener of the chain. setAdListener only swaps its delegate, so wrappers
     * built earlier keep forwarding to the current caller listener.
     */
    private val adListenerHub: DelegatingAdListener = DelegatingAdListener()
    /**
     * Default height in pixels is 56 times the system density, so a density of 2.0 gives 112.
     * initAds replaces it with the adaptive banner height.
     */
    private var bannerHeight = (56 * Resources.getSystem().displayMetrics.density).toInt()
    @Volatile
    private var bannerPending = false
    @Volatile
    private var bannerPosition = Gravity.BOTTOM
    @Volatile
    private var doubleLoadEnabled = false
    @Volatile
    private var highValueReplacesVideo = false
    @Volatile
    private var interstitialReplacesNotFillVideo = false
    /**
     * While true, showSplashAd returns without showing anything. Any call with isFromActivity set
     * to true clears it, and only the public setter can set it again.
     */
    var splashAutoShow = true
    /**
     * Set by hasAd(VIDEO) when a ready interstitial covers a video that did not fill. It is reset
     * at the start of each such call.
     */
    var videoFromFallback = false
        private set
    /**
     * Set by hasAd(VIDEO) when an interstitial outranks the video, or when the fakeRatio draw
     * picks it.
     */
    var videoFromHighValue = false
        private set

    /**
     * Pairs of floor and ad unit id parsed from remote JSON. When the list is not empty, the
     * backup loader is built from the primary id with these floors and the second id is ignored.
     */
    private val videoEcpmLayers = CopyOnWriteArrayList<Pair<Double, String>>()
    private val interstitialEcpmLayers = CopyOnWriteArrayList<Pair<Double, String>>()
    /**
     * Entries are only ever added, never removed. hasAd and showAd check it on every call, while
     * loaders already built stay in place.
     */
    private val disabledAdTypes = LinkedHashSet<AdType>()
    private var extraFeature: String? = null

    var featureFlag = false
    /**
     * Probability from 0 to 1, read from a system property given as a percentage: "25" gives 0.25.
     */
    private var fakeRatio: Float = 0f
    /**
     * Set by hasAd(VIDEO) whenever fakeRatio is above 0. The next showAd(VIDEO) consumes it and
     * tries the interstitial first.
     */
    private var forceVideoFlag: Boolean = false

    /**
     * Removes both splash loaders from the process lifecycle and drops them. admobSplashAd is left
     * in place.
     */
    private fun releaseSplashAds() {
        maxSplashAd?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        maxSplashAd = null
        hotSplashAd?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        hotSplashAd = null
    }

    private fun initAds(activity: Activity) {
        // Converts the adaptive banner height from dp to pixels, so 50 dp at density 3.0 becomes
        // 150.
        bannerHeight = (MaxAdFormat.BANNER.getAdaptiveSize(activity).height * activity.resources.displayMetrics.density).toInt()

        var firebaseAvailable = false
        // If the Firebase Analytics class can't be loaded, the lambda fails before the assignment
        // and firebaseAvailable stays false.
        runSafely { firebaseAvailable = FirebaseAnalytics::class.java.name.isNotEmpty() }
        // each tracker wraps the previous listener
        var listener: WrapAdListener = AdLoggingListener(adListenerHub)
        // Lowercased, comma-split names from config. "taichi", "aro" and "adjust" each switch off
        // the matching tracker below. Entries are not trimmed.
        val blocklist = ArrayList<String>().also { result ->
            getConfigValue("sdkX_ads_revenue_not_track")
                .takeIf(::hasValue)
                ?.let { result += it.lowercase().split(",") }
        }
        if (firebaseAvailable) {
            // Each triple is a prefs key, an event name and an increment, passed to one
            // RevenueTracker.
            val revenueEntries = listOf(
                Triple("total", "Total_Ads_Revenue_01", 0.1f),
                Triple("total001", "Total_Ads_Revenue_001", 0.01f),
                Triple("total005", "Total_Ads_Revenue_005", 0.05f),
                Triple("total02", "Total_Ads_Revenue_02", 0.2f),
                Triple("total03", "Total_Ads_Revenue_03", 0.3f),
                Triple("total05", "Total_Ads_Revenue_05", 0.5f)
            )
            val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
            if (!blocklist.contains("taichi")) {
                // Each tracker wraps the one before, so the last triple's tracker is the outermost
                // of the six. The Firebase and Adjust listeners below wrap further out still.
                revenueEntries.forEach { (prefsKey, eventName, increment) ->
                    listener = RevenueTracker(
                        listener,
                        activity,
                        firebaseAnalytics,
                        prefsKey,
                        eventName,
                        increment
                    )
                }
            }
            if (!blocklist.contains("aro")) {
                listener = FirebaseRevenueListener(listener, firebaseAnalytics)
            }
        }
        // Adjust revenue tracking also needs an Adjust id in config.
        if (!blocklist.contains("adjust") && hasValue(getConfigValue("sdkX_adjustId"))) {
            listener = AdjustRevenueListener(listener)
        }
        val amazonAppId = getConfigValue("sdkX_amazon_appId")
            .takeIf(::hasValue)
        var amazonBannerId: String? = getConfigValue("sdkX_amazon_bannerId")
            .takeIf(::hasValue)
        val tabletBannerId = getConfigValue("sdkX_amazon_bannerId2")
            .takeIf(::hasValue)
        var amazonTabletBannerConfigured = false
        // Amazon registration runs only when both an app id and a banner id are configured.
        if (amazonAppId != null && amazonBannerId != null) {
            // The first lambda clears amazonBannerId. Whenever runAmazonSetup invokes it, BannerAd
            // is built with no Amazon id.
            runAmazonSetup({
                amazonBannerId = null
            }) {
                if (isDebug()) {
                    AdRegistration.enableTesting(true)
                    AdRegistration.enableLogging(true)
                }
                AdRegistration.getInstance(amazonAppId, activity)
                AdRegistration.setAdNetworkInfo(DTBAdNetworkInfo(DTBAdNetwork.MAX))
                AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
                // On tablets, a configured second id replaces the banner id, and the flag tells
                // BannerAd that this happened.
                if (AppLovinSdkUtils.isTablet(activity) && !TextUtils.isEmpty(tabletBannerId)) {
                    amazonBannerId = tabletBannerId
                    amazonTabletBannerConfigured = true
                }
            }
        }
        // The video loader needs a configured id and VIDEO must not be disabled. Layers filled
        // earlier by applyFeature add a floor-based backup on the same id.
        getConfigValue("sdkX_videoId")
            .takeIf(::hasValue)
            ?.takeUnless { disabledAdTypes.contains(AdType.VIDEO) }
            ?.let { videoId ->
                videoAd = RewardedVideoAd(activity, videoId, listener)
                if (videoEcpmLayers.isNotEmpty()) {
                    backupVideoAd = RewardedVideoAd(activity, videoId, listener, videoEcpmLayers)
                }
            }
        // The second video id is used only when there are no layers and double loading is on. If
        // remote config arrived late, applyFeature's lazy pass adds this backup afterwards.
        if (videoEcpmLayers.isEmpty()) {
            getConfigValue("sdkX_videoId2")
                .takeIf(::hasValue)
                ?.takeIf { doubleLoadEnabled }
                ?.takeUnless { disabledAdTypes.contains(AdType.VIDEO) }
                ?.let { backupId ->
                    backupVideoAd = RewardedVideoAd(activity, backupId, listener)
                }
        }
        getConfigValue("sdkX_interstitialId")
            .takeIf(::hasValue)
            ?.takeUnless { disabledAdTypes.contains(AdType.INTERSTITIAL) }
            ?.let { interstitialId ->
                interstitialAd = InterstitialAdLoader(activity, interstitialId, listener)
                if (interstitialEcpmLayers.isNotEmpty()) {
                    backupInterstitialAd = InterstitialAdLoader(activity, interstitialId, listener, interstitialEcpmLayers)
                }
            }
        if (interstitialEcpmLayers.isEmpty()) {
            getConfigValue("sdkX_interstitialId2")
                .takeIf(::hasValue)
                ?.takeIf { doubleLoadEnabled }
                ?.takeUnless { disabledAdTypes.contains(AdType.INTERSTITIAL) }
                ?.let { backupId ->
                    backupInterstitialAd = InterstitialAdLoader(activity, backupId, listener)
                }
        }
        getConfigValue("sdkX_bannerId")
            .takeIf(::hasValue)
            ?.takeUnless { disabledAdTypes.contains(AdType.BANNER) }
            ?.let { bannerId ->
                bannerAd = BannerAd(activity, bannerId, amazonBannerId, amazonTabletBannerConfigured, listener)
            }
        // A MAX splash id takes precedence. The hot interstitial and app-open loaders are built
        // only when it is absent.
        if (!disabledAdTypes.contains(AdType.SPLASH)) {
            getConfigValue("sdkX_splashId")
                .takeIf(::hasValue)
                ?.let { splashId ->
                    maxSplashAd = MaxSplashAd(activity, splashId, listener)
                }
            if (maxSplashAd == null) {
                getConfigValue("sdkX_hotInterstitialId")
                    .takeIf(::hasValue)
                    ?.let { hotId ->
                        hotSplashAd = HotSplashAd(activity, hotId, listener)
                    }
                getConfigValue("sdkX_admob_splashId")
                    .takeIf(::hasValue)
                    ?.let { admobId ->
                        admobSplashAd = AppOpenAdLoader(activity, admobId, listener).also(AppOpenAdLoader::loadAd)
                    }
            }
        }
        getConfigValue("sdkX_nativeId")
            .takeIf(::hasValue)
            ?.takeUnless { disabledAdTypes.contains(AdType.NATIVE) }
            ?.let { nativeId ->
                nativeAd = NativeAdController(activity, nativeId, listener).also(NativeAdController::loadAd)
            }
        val mainExecutor = ContextCompat.getMainExecutor(activity)
        // Posted to the main executor, so loading starts after initAds returns. When initAds runs
        // on the main thread, initDone is already true by then.
        mainExecutor.execute {
            loadAds()
        }
        initDone = true
    }

    /**
     * Runs 800 ms after init when config was not ready. It builds loaders without checking
     * readiness again.
     */
    private fun retryInitAds(activity: Activity) {
        initAds(activity)
    }

    /**
     * Starts loading on every loader that exists. A pending banner request is turned into a
     * gravity call after the banner refresh.
     */
    private fun loadAds() {
        videoAd?.loadRewarded()
        backupVideoAd?.loadRewarded()
        interstitialAd?.loadInterstitial()
        backupInterstitialAd?.loadInterstitial()
        bannerAd?.refresh()
        if (bannerPending) {
            bannerPending = false
            bannerAd?.setGravity(bannerPosition)
        }
    }

    /**
     * Applies the feature with whatever config is available now, and returns true once SdkXAdapter
     * reports its callback ready. Otherwise it queues a lazy applyFeature pass for when
     * SdkXAdapter initializes, skipped if featureFlag is set by then, and returns false.
     */
    private fun ensureConfigLoaded(activity: Activity): Boolean {
        applyFeature(activity)
        if (SdkXAdapter.isCallbackReady()) {
            return true
        }
        SdkXAdapter.runWhenInitialized {
            if (!featureFlag) {
                applyFeature(activity, true)
            }
        }
        return false
    }

    /**
     * Two modes, chosen by extraFeature. Any other value, including null, does nothing.
     */
    private fun applyFeature(activity: Activity, lazyLoad: Boolean = false) {
        if (extraFeature == "doubleLoadAd") {
            doubleLoadEnabled = getRemoteBoolean("isDoubleLoadAd") ?: false
            // A missing remote value means true for both substitution flags, but false for double
            // loading.
            highValueReplacesVideo = getRemoteBoolean("isHighValueInterstitialReplaceVideo") ?: true
            interstitialReplacesNotFillVideo = getRemoteBoolean("isInterstitialReplaceNotFillVideo") ?: true
            // On the lazy pass the loaders already exist, so a backup is copied from the primary
            // with the second id and loaded at once. It is only copied when no backup exists yet.
            if (lazyLoad && doubleLoadEnabled) {
                val backupVideoId = getConfigValue("sdkX_videoId2").takeIf(::hasValue)
                if (backupVideoAd == null && backupVideoId != null) {
                    videoAd?.copy(backupVideoId)?.also {
                        it.loadRewarded()
                        backupVideoAd = it
                    }
                }
                val backupInterstitialId = getConfigValue("sdkX_interstitialId2").takeIf(::hasValue)
                if (backupInterstitialAd == null && backupInterstitialId != null) {
                    interstitialAd?.copyWith(backupInterstitialId)?.also {
                        it.loadInterstitial()
                        backupInterstitialAd = it
                    }
                }
            }
        } else if (extraFeature == "ecpmLayers") {
            // Each array item has the form "floor:adUnitId". An item without a colon, or with a
            // non-numeric floor, throws and ends the loop, while layers parsed before it stay in
            // the list.
            val videoLayersJson = SdkXAdapter.getRemoteString("videoEcpmLayers")
            val disabledAdUnitIds = ArrayList<String>()
            val disabledFormats = ArrayList<MaxAdFormat>()
            if (!TextUtils.isEmpty(videoLayersJson)) {
                runSafely {
                    val videoLayers = JSONArray(videoLayersJson)
                    for (index in 0 until videoLayers.length()) {
                        val item = videoLayers.getString(index)
                        val parts = item.split(":")
                        // For example, " 12.5 : unitA" becomes the pair 12.5 and "unitA".
                        val layer = Pair(parts[0].trim().toDouble(), parts[1].trim())
                        videoEcpmLayers.add(layer)
                        disabledAdUnitIds.add(layer.second)
                    }
                    // Once any layer exists, the primary video id joins the layer ids in
                    // disabledAdUnitIds, and REWARDED joins disabledFormats.
                    if (videoLayers.length() > 0) {
                        getConfigValue("sdkX_videoId")
                            .takeIf(::hasValue)
                            ?.let { disabledAdUnitIds.add(it) }
                        disabledFormats.add(MaxAdFormat.REWARDED)
                    }
                }
            }
            val interstitialLayersJson = SdkXAdapter.getRemoteString("interstitialEcpmLayers")
            if (!TextUtils.isEmpty(interstitialLayersJson)) {
                runSafely {
                    val interstitialLayers = JSONArray(interstitialLayersJson)
                    for (index in 0 until interstitialLayers.length()) {
                        val item = interstitialLayers.getString(index)
                        val parts = item.split(":")
                        val layer = Pair(parts[0].trim().toDouble(), parts[1].trim())
                        interstitialEcpmLayers.add(layer)
                        disabledAdUnitIds.add(layer.second)
                    }
                    if (interstitialLayers.length() > 0) {
                        getConfigValue("sdkX_interstitialId")
                            .takeIf(::hasValue)
                            ?.let { disabledAdUnitIds.add(it) }
                        disabledFormats.add(MaxAdFormat.INTERSTITIAL)
                    }
                }
            }
            // Both lists are sent as comma-joined extra parameters on the AppLovin SDK settings,
            // for example "unitA,unitB". An empty list sets nothing.
            val sdk = AppLovinSdk.getInstance(activity)
            val settings = sdk.settings
            if (disabledAdUnitIds.isNotEmpty()) {
                settings.setExtraParameter("disable_b2b_ad_unit_ids", disabledAdUnitIds.joinToString(separator = ",") { it })
            }
            if (disabledFormats.isNotEmpty()) {
                settings.setExtraParameter("disable_auto_retry_ad_formats", disabledFormats.joinToString(separator = ",") { it.label })
            }
            // On the lazy pass, backups are copied from the primaries with the layer floors and
            // loaded straight away.
            if (lazyLoad) {
                if (backupVideoAd == null && videoEcpmLayers.isNotEmpty()) {
                    videoAd?.copy(priceFloors = videoEcpmLayers)?.also {
                        it.loadRewarded()
                        backupVideoAd = it
                    }
                }
                if (backupInterstitialAd == null && interstitialEcpmLayers.isNotEmpty()) {
                    interstitialAd?.copyWith(priceFloors = interstitialEcpmLayers)?.also {
                        it.loadInterstitial()
                        backupInterstitialAd = it
                    }
                }
            }
        }
    }

    /**
     * A null type disables every type. Both the null case and SPLASH release the splash observers,
     * and other types only join the set.
     */
    override fun disableAd(type: AdType?) {
        if (type == null) {
            // disable all ads
            for (adType in AdType.values()) {
                disabledAdTypes.add(adType)
            }
            releaseSplashAds()
            return
        } else {
            disabledAdTypes.add(type)
            if (type == AdType.SPLASH) {
                releaseSplashAds()
            }
            return
        }
    }

    override fun getBannerHeight(): Int {
        return bannerHeight
    }

    /**
     * Both flags and forceVideoFlag are reset on every VIDEO check. A caller should read them
     * right after this call and before showAd.
     */
    override fun hasAd(type: AdType): Boolean {
        if (!initDone || disabledAdTypes.contains(type)) {
            return false
        }
        when (type) {
            AdType.VIDEO -> {
                videoFromFallback = false
                videoFromHighValue = false
                forceVideoFlag = false
                // pickBetter may return null when neither loader exists, which counts as no video.
                val video = BaseAdLoader.pickBetter(videoAd, backupVideoAd)
                var hasVideo = video?.isReady() ?: false
                // an interstitial may stand in for a video that did not fill
                if (interstitialReplacesNotFillVideo && !hasVideo) {
                    hasVideo = BaseAdLoader.pickBetter(interstitialAd, backupInterstitialAd)?.isReady() ?: false
                    if (hasVideo) {
                        videoFromFallback = true
                        return true
                    }
                }
                if (highValueReplacesVideo) {
                    // Without any video loader, high-value replacement is skipped and the earlier
                    // result is returned.
                    val video = BaseAdLoader.pickBetter(videoAd, backupVideoAd) ?: return hasVideo
                    val interstitial = BaseAdLoader.pickBetter(interstitialAd, backupInterstitialAd)
                    // With fakeRatio 0.25, roughly one call in four picks a ready interstitial
                    // even when its priority is not higher.
                    val forcePick = if (fakeRatio > 0) (Math.random() < fakeRatio) else false
                    forceVideoFlag = fakeRatio > 0
                    if (interstitial != null && interstitial.isReady() && (interstitial.comparePriority(
                            video
                        ) > 0 || forcePick)
                    ) {
                        // This can return true even when the video itself is not ready, as long as
                        // the interstitial is ready and wins.
                        videoFromHighValue = true
                        return true
                    }
                }
                return hasVideo
            }
            AdType.INTERSTITIAL -> {
                // Readiness is checked on the loader showAd would pick.
                val ad = BaseAdLoader.pickBetter(interstitialAd, backupInterstitialAd) ?: return false
                return ad.isReady()
            }
            AdType.BANNER -> {
                return bannerAd?.isReady() ?: false
            }
            AdType.SPLASH -> {
                // Uses the MAX splash when it exists, otherwise the app-open loader.
                return if (maxSplashAd == null) admobSplashAd?.isReady() ?: false else maxSplashAd!!.isReady()
            }
            AdType.NATIVE -> {
                return nativeAd?.isReady() ?: false
            }
            else -> {}
        }
        return false
    }

    /**
     * Clearing bannerPending stops an early showBanner from being applied when loadAds runs.
     */
    override fun hideBanner() {
        if (initDone) {
            bannerAd?.dismiss()
        }
        bannerPending = false
    }

    override fun hideNative() {
        nativeAd?.dismiss()
    }

    /**
     * fakeRatio is reparsed on every call, before the initStarted check. A non-numeric value makes
     * toInt throw, which leaves fakeRatio unchanged.
     */
    fun init(activity: Activity) {
        runSafely {
            val fakeRatioValue = systemProperty("debug.ixtafen.fakeratio")
            if (fakeRatioValue.isNotEmpty()) {
                fakeRatio = fakeRatioValue.toInt() / 100f
            }
        }
        // When the config value is "true", init does nothing, and initWithFeature becomes the only
        // way shown here to set up loaders.
        val delayInit = getConfigValue("sdkX_delay_init") == "true"
        if (initStarted || delayInit) {
            return
        }
        initStarted = true
        extraFeature = prefs(activity).getString("sdkx_extra_feature", null)
        // With a feature set and config not yet ready, initAds is retried after 800 ms. Without a
        // feature, loaders are built immediately.
        if (!ensureConfigLoaded(activity) && !TextUtils.isEmpty(extraFeature)) {
            Handler(activity.mainLooper).postDelayed({ retryInitAds(activity) }, 800)
            return
        }
        initAds(activity)
    }

    /**
     * Skips the delay and initStarted checks. Applying the feature before initAds fills the layer
     * lists in time for the loaders to use them.
     */
    fun initWithFeature(activity: Activity, feature: String) {
        initStarted = true
        extraFeature = feature
        applyFeature(activity)
        initAds(activity)
    }

    /**
     * Does nothing while SPLASH is disabled. It falls back to the app-open loader only when no MAX
     * splash exists.
     */
    fun showSplashAd(isFromActivity: Boolean) {
        if (disabledAdTypes.contains(AdType.SPLASH)) {
            return
        }
        if (maxSplashAd == null) {
            val ad = admobSplashAd ?: return
            if (isFromActivity) {
                splashAutoShow = false
            }
            if (splashAutoShow) return
            if (ad.isReady()) {
                ad.showAd()
            } else if (isFromActivity) {
                // An activity-driven call on an unready loader passes 3000 ms to extendExpiry
                // instead of showing.
                ad.extendExpiry(3000L)
            }
            return
        }
        if (isFromActivity) {
            splashAutoShow = false
        }
        if (splashAutoShow) return
        // Same rule as above for the MAX splash: show if ready, otherwise an activity call passes
        // 3000 ms to scheduleExpiry.
        if (maxSplashAd!!.isReady()) {
            maxSplashAd!!.showAd()
        } else if (isFromActivity) {
            maxSplashAd!!.scheduleExpiry(3000L)
        }
    }

    override fun setAdListener(adListener: AdListener) {
        adListenerHub.setDelegate(adListener)
    }

    /**
     * Disabled types fail at once. Before init, only a banner request is kept, as bannerPending.
     */
    override fun showAd(type: AdType, adResult: ((AdResult) -> Unit)?) {
        if (disabledAdTypes.contains(type)) {
            adResult?.invoke(AdResult.FAIL)
            return
        }
        if (initDone) {
            var selectedAd: BaseAdLoader? = null
            when (type) {
                AdType.VIDEO -> {
                    // Consumes the flag set by hasAd. A ready interstitial is marked rewarded and
                    // is used instead of the video.
                    if (forceVideoFlag) {
                        forceVideoFlag = false
                        BaseAdLoader.pickBetter(interstitialAd, backupInterstitialAd)?.let {
                            if (it.isReady()) {
                                it.rewarded = true
                                selectedAd = it
                            }
                        }
                    }
                    if (selectedAd == null) {
                        selectedAd = BaseAdLoader.pickBetter(videoAd, backupVideoAd)
                        if (selectedAd?.isReady() == true) {
                            if (highValueReplacesVideo) {
                                val interstitial = BaseAdLoader.pickBetter(interstitialAd, backupInterstitialAd)
                                // The interstitial replaces a ready video only when it outranks it
                                // and is itself ready. rewarded is set to true only on the loader
                                // that will be shown.
                                if (interstitial != null && interstitial.comparePriority(selectedAd!!) > 0 && interstitial.isReady()) {
                                    interstitial.rewarded = true
                                    selectedAd = interstitial
                                }
                            }
                        } else if (interstitialReplacesNotFillVideo) {
                            BaseAdLoader.pickBetter(interstitialAd, backupInterstitialAd)?.let {
                                if (it.isReady()) {
                                    it.rewarded = true
                                    selectedAd = it
                                }
                            }
                        }
                    }
                }
                AdType.INTERSTITIAL -> {
                    selectedAd = BaseAdLoader.pickBetter(interstitialAd, backupInterstitialAd)
                }
                AdType.BANNER -> selectedAd = bannerAd
                // Prefers the MAX splash and falls back to the app-open loader, the same order
                // hasAd uses.
                AdType.SPLASH -> selectedAd = maxSplashAd ?: admobSplashAd
                AdType.NATIVE -> selectedAd = nativeAd
                else -> {}
            }
            if (selectedAd == null) {
                adResult?.invoke(AdResult.FAIL)
                return
            }
            selectedAd!!.showAd(adResult)
            return
        } else {
            // Before init, only a banner request is remembered; other types report FAIL.
            if (type == AdType.BANNER) {
                bannerPending = true
                return
            }
            adResult?.invoke(AdResult.FAIL)
        }
    }

    /**
     * The position is always stored. Before init, the request waits for loadAds to apply it.
     */
    override fun showBanner(gravity: Int) {
        bannerPosition = gravity
        if (initDone) {
            bannerAd?.setGravity(gravity)
        } else {
            bannerPending = true
        }
    }

    override fun showDebugger(activity: Activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger()
    }

    override fun showNative(params: NativeAdParams) {
        nativeAd?.showAd(params)
    }

    /**
     * Sets a shared flag so that the next splash is skipped.
     */
    override fun skipSplashAdOnce() {
        skipNextSplash = true
    }
}
