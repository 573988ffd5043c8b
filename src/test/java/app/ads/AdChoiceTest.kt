/*
 * Each test builds the app afresh, turns on the feature, sets unit ids or seeds values as needed,
 * runs the consent flow, then records which units load and which non-splash units show. Comparing
 * a video request's result with the unit actually shown tells whether a video, its backup or an
 * interstitial served it.
 */
package app.ads

import com.ixtafen.ads.setSetting
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.ads
import com.ixtafen.sdkx.extension.Extensions
import com.ixtafen.sdkx.sdkX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties

/**
 * How AdManager fills a video request under the "doubleLoadAd" feature: the better of the video and its backup,
 * else a ready interstitial (shown as rewarded), or an interstitial drawn in place of a video.
 */
@RunWith(AppProcessRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class, ShadowAdjust::class])
class AdChoiceTest {
    private val screen = startApp()
    private val loadedUnits = mutableSetOf<String>()
    private val shownUnits = mutableListOf<String>()

    private fun launchWithDoubleLoad(remoteConfig: Map<String, String> = emptyMap()) {
        val app = screen.get().application
        Extensions.setExtraFeature(app, "doubleLoadAd")
        // The pairs go into the frc_fetch preferences and are committed before launch runs, so
        // they are in place when the flow starts.
        app.getSharedPreferences("frc_fetch", 0).edit().apply { remoteConfig.forEach { (k, v) -> putString(k, v) } }.commit()
        launch(screen.get())
        ads.setAdListener(object : AdListener {
            override fun onAdLoaded(ad: Ad) { loadedUnits += ad.adUnitId }
            // Splash shows are left out, so shownUnits lists only the units that answered show
            // requests.
            override fun onAdShown(ad: Ad) { if (ad.type != AdType.SPLASH) shownUnits += ad.adUnitId }
        })
    }

    private fun showVideo(): AdResult? {
        var result: AdResult? = null
        ads.showAd(AdType.VIDEO) { result = it }
        // idle runs the main-thread work already due without advancing time, and result stays null
        // if the callback needs later work.
        idle()
        return result
    }

    @Test
    fun videoTakesTheBackupThenTheVideoThenAnInterstitial() {
        setSetting("sdkX_videoId2", "tattoo_rewarded_backup")
        launchWithDoubleLoad(mapOf("isDoubleLoadAd" to "true"))
        waitUntil { loadedUnits.containsAll(listOf("tattoo_rewarded_backup", "tattoo_rewarded", "tattoo_interstitial")) }
        // equal prices: the backup wins the tie; the loaders reload only after their ad closed
        assertEquals(AdResult.REWARD, showVideo())
        assertEquals(AdResult.REWARD, showVideo())
        // Both video units are spent, yet a video still counts as ready because the interstitial
        // may stand in, as the online parameter checked next allows.
        assertTrue(ads.hasAd(AdType.VIDEO))
        assertEquals("true", sdkX.getOnlineParam("sdkXInternal_isReplaceNotFillVideoToInterstitial"))
        assertEquals(AdResult.REWARD, showVideo())
        // Nothing has reloaded within this idle, so the fourth request fails.
        assertEquals(AdResult.FAIL, showVideo())
        assertEquals(listOf("tattoo_rewarded_backup", "tattoo_rewarded", "tattoo_interstitial"), shownUnits)
    }

    @Test
    fun videoGoesToAReadyInterstitialWhenTheDebugDrawSaysSo() {
        // With this debug property forced to 100, the interstitial is expected to be chosen over
        // the ready video.
        ShadowSystemProperties.override("debug.ixtafen.fakeratio", "100")
        launchWithDoubleLoad()
        waitUntil { ads.hasAd(AdType.INTERSTITIAL) && ads.hasAd(AdType.VIDEO) }
        assertTrue(Extensions.isHighValueInterstitialReplaceVideo())
        assertEquals(AdResult.REWARD, showVideo())
        assertEquals(listOf("tattoo_interstitial"), shownUnits)
    }

    @Test
    fun withoutAVideoUnitTheInterstitialStandsInOnceReady() {
        setSetting("sdkX_videoId", "")
        assertEquals(AdResult.FAIL, showVideo()) // before the ads start, a request fails at once
        launchWithDoubleLoad()
        // One second after launch no interstitial is ready yet, so no video is either and the
        // request fails.
        idle(1)
        assertFalse(ads.hasAd(AdType.VIDEO))
        assertEquals(AdResult.FAIL, showVideo())
        waitUntil { ads.hasAd(AdType.VIDEO) }
        assertEquals(AdResult.REWARD, showVideo())
        assertEquals(listOf("tattoo_interstitial"), shownUnits)
    }

    @Test
    fun anInterstitialIsReadyWhileOnlyItsBackupIsLoaded() {
        setSetting("sdkX_interstitialId2", "tattoo_interstitial_backup")
        launchWithDoubleLoad(mapOf("isDoubleLoadAd" to "true"))
        waitUntil { loadedUnits.containsAll(listOf("tattoo_interstitial_backup", "tattoo_interstitial")) }
        // Cleared so the reload checks below see only loads that happen after the shows.
        loadedUnits.clear()
        ads.showAd(AdType.INTERSTITIAL) // the backup wins the tie, then reloads
        idle()
        // Half a second of main-looper time passes between the two shows, which puts the main
        // unit's reload that far behind the backup's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        ads.showAd(AdType.INTERSTITIAL) // the main one, reloading half a second later
        idle()
        assertEquals(listOf("tattoo_interstitial_backup", "tattoo_interstitial"), shownUnits)
        waitUntil { "tattoo_interstitial_backup" in loadedUnits }
        // The backup's reload has landed while the main unit's has not, yet an interstitial
        // already counts as ready.
        assertFalse("tattoo_interstitial" in loadedUnits)
        assertTrue(ads.hasAd(AdType.INTERSTITIAL))
    }
}
