/*
 * Exercises the ad layer end to end after the real consent flow: each test starts a fresh app,
 * runs consent in @Before, waits for the ad types it needs to be ready, then drives a show, a hide
 * or a lifecycle change and checks the result, the listener events or the view tree.
 */
package app.ads

import android.content.Context
import android.net.ConnectivityManager
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import com.applovin.mediation.ads.MaxAdView
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.NativeAdParams
import com.ixtafen.sdkx.ads
import com.ixtafen.tattoo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AppProcessRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class, ShadowAdjust::class])
class AdsTest {
    private val screen = startApp()
    private val activity get() = screen.get()

    @Before
    fun launchApp() = launch(activity)

    @Test
    fun rewardedVideoEndsInReward() {
        waitUntil { ads.hasAd(AdType.VIDEO) }
        var result: AdResult? = null
        ads.showAd(AdType.VIDEO) { result = it }
        idle()
        // idle alone completes the whole rewarded show, so the test ads finish without any time
        // passing.
        assertEquals(AdResult.REWARD, result)
    }

    @Test
    fun interstitialShowsAndCloses() {
        val seen = mutableListOf<String>()
        ads.setAdListener(object : AdListener {
            override fun onAdShown(ad: Ad) { if (ad.type == AdType.INTERSTITIAL) seen += "shown" }
            override fun onAdClosed(ad: Ad) { if (ad.type == AdType.INTERSTITIAL) seen += "closed" }
        })
        waitUntil { ads.hasAd(AdType.INTERSTITIAL) }
        var result: AdResult? = null
        ads.showAd(AdType.INTERSTITIAL) { result = it }
        idle()
        // Only interstitial events are recorded, so ads of other types can't disturb the list.
        assertEquals(listOf("shown", "closed"), seen)
        assertEquals(AdResult.COMPLETE, result)
    }

    @Test
    fun bannerAttachesAtTheBottomAndHides() {
        ads.showBanner(Gravity.BOTTOM)
        waitUntil { ads.hasAd(AdType.BANNER) }
        // single fails unless exactly one banner view sits in the content frame.
        val banner = activity.content().children.filterIsInstance<MaxAdView>().single()
        // Masked to the vertical part, since the gravity may also carry horizontal bits, as in
        // BOTTOM | CENTER_HORIZONTAL.
        assertEquals(Gravity.BOTTOM, (banner.layoutParams as FrameLayout.LayoutParams).gravity and Gravity.VERTICAL_GRAVITY_MASK)
        assertTrue(banner.isShown)
        ads.hideBanner()
        idle()
        // Hiding detaches the banner view from its parent, not merely making it invisible.
        assertNull(banner.parent)
    }

    @Test
    fun nativeAdShowsAndHides() {
        waitUntil { ads.hasAd(AdType.NATIVE) }
        ads.showNative(NativeAdParams(true, 0))
        idle()
        assertTrue(activity.findViewById<TextView>(R.id.ads_native_title).isShown)
        ads.hideNative()
        idle()
        // null shows that the native layout was removed from the tree, not only hidden.
        assertNull(activity.findViewById(R.id.ads_native_title))
    }

    @Test
    fun returningFromBackgroundShowsTheAppOpenAdButSkipsOnceWhenAsked() {
        var shown = 0
        ads.setAdListener(object : AdListener {
            override fun onAdShown(ad: Ad) { if (ad.type == AdType.SPLASH) shown++ }
        })
        fun backAndForth() {
            waitUntil { ads.hasAd(AdType.SPLASH) }
            // Stopping and restarting the same activity is how the screen goes to the background
            // and comes back.
            screen.pause().stop()
            idle(1)
            screen.restart().resume()
            idle()
        }
        // Five seconds pass first and the count is then reset, so a splash ad shown while the app
        // started isn't counted.
        idle(5)
        shown = 0
        backAndForth()
        assertEquals(1, shown)
        // The skip covers only the next return: the second round shows nothing and the third shows
        // again.
        ads.skipSplashAdOnce()
        backAndForth()
        assertEquals(1, shown)
        backAndForth()
        assertEquals(2, shown)
    }

    @Test
    fun disabledAdTypesAreNeitherReadyNorShown() {
        waitUntil { ads.hasAd(AdType.VIDEO) && ads.hasAd(AdType.INTERSTITIAL) }
        ads.disableAd(AdType.VIDEO)
        var result: AdResult? = null
        ads.showAd(AdType.VIDEO) { result = it }
        // No idle runs after showAd, so the FAIL result arrives synchronously; disabling video
        // leaves interstitials ready.
        assertEquals(listOf(false, AdResult.FAIL, true), listOf(ads.hasAd(AdType.VIDEO), result, ads.hasAd(AdType.INTERSTITIAL)))
        // null disables every type at once.
        ads.disableAd(null)
        assertFalse(ads.hasAd(AdType.INTERSTITIAL))
    }

    @Test
    fun eachAdEventReachesTheAppsListener() {
        // A sorted set, so the check ignores the order of events and how often each fired.
        val events = sortedSetOf<String>()
        ads.setAdListener(object : AdListener {
            override fun onAdClicked(ad: Ad) { events += "clicked" }
            override fun onAdClosed(ad: Ad) { events += "closed" }
            override fun onAdFailedToLoad(ad: Ad, e: Exception) { events += "failedToLoad" }
            override fun onAdFailedToShow(ad: Ad, e: Exception) { events += "failedToShow" }
            override fun onAdLoaded(ad: Ad) { events += "loaded" }
            override fun onAdRequest(ad: Ad) { events += "request" }
            override fun onAdRevenue(ad: Ad) { events += "revenue" }
            override fun onAdRewarded(ad: Ad) { events += "rewarded" }
            override fun onAdShown(ad: Ad) { events += "shown" }
        })
        ads.showBanner(Gravity.BOTTOM)
        waitUntil { ads.hasAd(AdType.BANNER) && ads.hasAd(AdType.VIDEO) && ads.hasAd(AdType.INTERSTITIAL) }
        // Clicking the banner view produces the clicked event.
        activity.content().children.filterIsInstance<MaxAdView>().single().performClick()
        ads.showAd(AdType.VIDEO)
        idle()
        // the ads were loaded for this screen; once it is finishing, offline, a show fails and so does the reload
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.finish()
        ads.showAd(AdType.INTERSTITIAL)
        idle(2)
        assertEquals(
            sortedSetOf("clicked", "closed", "failedToLoad", "failedToShow", "loaded", "request", "revenue", "rewarded", "shown"),
            events
        )
    }
}
