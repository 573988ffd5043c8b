/*
 * Checks the sdkX facade that the app's start installs: online parameters, the ad card, the rate
 * dialog, channel and id, the network check, event and property routing per endpoint, and where
 * terms and privacy open in each consent mode. The class starts the app in its field initializer,
 * so under AppProcessRunner every test begins from a fresh start with the activity already up.
 * Results are read back from Robolectric shadows and from the event lists that YFDataAgent,
 * MobclickAgent and the Firebase and Adjust shadows record.
 */
package app.ads

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.ixtafen.sdkx.EventEndPoint
import com.ixtafen.sdkx.ads
import com.ixtafen.sdkx.extension.Extensions
import com.ixtafen.sdkx.sdkX
import com.umeng.analytics.MobclickAgent
import config.AppSetup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(AppProcessRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class, ShadowAdjust::class])
class SdkXTest {
    private val screen = startApp()
    /**
     * A getter rather than a stored value, so screen.get() is read again on every use.
     */
    private val activity get() = screen.get()

    @Test
    fun appStartPutsTheSdkLayerBehindSdkXAndAds() {
        assertSame(SdkXAdapter, sdkX)
        assertSame(AdManager, ads)
        // Queued main-looper work runs first, because the assertion expects the initialization
        // broadcast to have been sent by then.
        idle()
        assertTrue(shadowOf(activity.application).broadcastIntents.any { it.action == "APPLOVIN_INITIALIZED" })
    }

    @Test
    fun onlineParamsAnswerFromRemoteConfigAndForTheInternalKeys() {
        // commit writes synchronously, so the seeded "frc_fetch" value is in place before launch
        // reads remote config.
        activity.getSharedPreferences("frc_fetch", 0).edit().putString("tattoo_tip", "hello").commit()
        launch(activity)
        assertEquals("hello", sdkX.getOnlineParam("tattoo_tip"))
        // A key that was never set answers with an empty string, not null.
        assertEquals("", sdkX.getOnlineParam("not_set"))
        // The sdkXInternal_ key answers without any seeding. Its "false" agrees with the
        // Extensions flag checked on the next line.
        assertEquals("false", sdkX.getOnlineParam("sdkXInternal_isHighValueInterstitialReplaceVideo"))
        assertFalse(Extensions.isReplaceNotFillVideoToInterstitial())
    }

    @Test
    fun adCardShows() {
        // The looper runs first so the ad card has loaded before hasAdCard is asked.
        idle()
        assertTrue(sdkX.hasAdCard())
        sdkX.showAdCard(mapOf("from" to "grid"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun rateDialogReportsTheChosenScore() {
        var score = 0
        // The callback receives the score the user picks, and score stays 0 until it is called.
        sdkX.showRateDialog(activity, false, 0) { score = it }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The first RatingBar anywhere in the dialog's view tree is found through descendants and
        // set to 4 stars, as a user would.
        dialog.window!!.decorView.descendants().filterIsInstance<RatingBar>().first().rating = 4f
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The assertion runs only after idle, so the score is read once the work queued by the
        // positive-button click has run.
        idle()
        assertEquals(4, score)
    }

    @Test
    fun channelUniqueIdAndNetworkCheckDoWhatTheirCodeSays() {
        assertEquals("Google Play", sdkX.getChannel())
        val id = sdkX.getUniqueId()
        assertTrue(id.isNotBlank())
        // A second call gives the same id, so the id stays stable within the process.
        assertEquals(id, sdkX.getUniqueId())
        assertTrue(sdkX.checkNetworkAvailable(activity))
        // With no active network info, checkNetworkAvailable flips from true to false.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertFalse(sdkX.checkNetworkAvailable(activity))
    }

    @Test
    fun eventsAndPropertiesReachTheirEndpointsAndYfEventsWaitForItsStart() {
        // first run in consent-flow mode: YF starts once the user has gone through the consent step
        sdkX.trackEvent(EventEndPoint.YF, "early", mapOf("k" to "v"))
        // A YF event sent before launch is held back rather than dropped: it appears, with its
        // params, only after launch.
        assertTrue(YFDataAgent.events.none { it.name == "early" })
        launch(activity)
        assertTrue(YFDataAgent.events.any { it.name == "early" && it.params["k"] == "v" })

        sdkX.trackEvent(EventEndPoint.FIREBASE, "fb", mapOf("n" to 1))
        sdkX.trackEvent(EventEndPoint.UMENG, "um", mapOf("n" to 1))
        // For Adjust the event name is the token, "1.5" becomes the double revenue 1.5, and
        // "level@5" is split at the @ into the partner pair level to 5, as the assertion below
        // shows.
        sdkX.trackEvent(EventEndPoint.ADJUST, "abc123", mapOf("revenue" to "1.5", "partner" to "level@5"))
        sdkX.setUserProperty(EventEndPoint.YF, "tier", "gold")
        // The Int 2 given as a Firebase property reaches the shadow as the string "2".
        sdkX.setUserProperty(EventEndPoint.FIREBASE, "tier", 2)
        assertEquals(1, ShadowFirebaseAnalytics.events.single { it.first == "fb" }.second!!.getInt("n"))
        assertEquals(mapOf("n" to 1), MobclickAgent.events.single { it.id == "um" }.params)
        val adjust = ShadowAdjust.events.single()
        assertEquals(listOf("abc123", 1.5, mapOf("level" to "5")), listOf(adjust.eventToken, adjust.revenue, adjust.partnerParameters))
        assertEquals("gold", YFDataAgent.userProperties["tier"])
        assertEquals("2", ShadowFirebaseAnalytics.properties["tier"])
    }

    @Test
    fun termsAndPrivacyOpenTheConfiguredPagesInConsentFlowMode() {
        // Registers an activity for https VIEW intents so the pages opened below have something to
        // resolve to.
        val browser = ComponentName("com.example.browser", "com.example.browser.Browser")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
            })
        }
        sdkX.showTerms(activity)
        // In consent-flow mode both pages open as https VIEW intents carrying the configured page
        // addresses.
        assertEquals(Uri.parse("https://www.example.com/tattoo/terms.html"), shadowOf(activity).nextStartedActivity.data)
        sdkX.showPrivatePolicy(activity)
        assertEquals(Uri.parse("https://www.example.com/tattoo/privacy.html"), shadowOf(activity).nextStartedActivity.data)
    }

    /** An app that sets the consent-dialog mode before the SDK layer starts. */
    class DialogModeApp : Application() {
        /**
         * attachBaseContext runs before content providers are installed and before
         * Application.onCreate, so maxCmp is already "false" when the SDK layer starts.
         */
        override fun attachBaseContext(base: Context) {
            super.attachBaseContext(base)
            AppSetup.put("maxCmp", "false")
        }
    }

    /**
     * With DialogModeApp as the application, terms and privacy open the app's own activities
     * instead of web pages.
     */
    @Test
    @Config(application = DialogModeApp::class)
    fun termsAndPrivacyOpenTheBuiltInPagesInDialogMode() {
        sdkX.showTerms(activity)
        assertEquals("com.ixtafen.tattoo.TermsActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        sdkX.showPrivatePolicy(activity)
        assertEquals("com.ixtafen.tattoo.PrivateActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * A depth-first sequence of the view itself followed by every descendant; a view that is not a
     * ViewGroup yields only itself.
     */
    private fun View.descendants(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.descendants() } ?: emptySequence())
}
