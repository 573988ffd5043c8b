/*
 * End-to-end tests of the app's screens, each in its own process under AppProcessRunner, started
 * through launchApp. They cover the grid with its wide and locked cells, unlocking by rewarded
 * video, the camera permission, the works tab, the share screen, the menu pages, feedback, the
 * rate dialog that follows backs from the share screen, the interstitial cap, the banner rules,
 * the ad card and the splash. Cells are built and bound directly, tabs are tapped with an idle
 * afterwards, and storeWork seeds a work as both a file and a database row.
 */
package com.ixtafen.tattoo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.AppProcessRunner
import app.ads.waitUntil
import app.menu.AppRateHelper
import com.applovin.mediation.ads.MaxAdView
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.ixtafen.sdkx.ads
import app.work.Work
import app.work.getWorkFile
import com.ixtafen.sdkx.AdType
import com.ixtafen.tattoo.data.AppDatabase
import feedback.dialog.FeedbackDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** What the screens do, each test in a process of its own, from the app's own start. */
@RunWith(AppProcessRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun grid(main: Activity) = main.findViewById<RecyclerView>(R.id.grid)

    /**
     * Builds and binds a new holder for the position, so any cell can be checked whether or not it
     * is laid out.
     */
    private fun cell(main: Activity, position: Int): RecyclerView.ViewHolder {
        val grid = grid(main)
        val adapter = grid.adapter!!
        return adapter.createViewHolder(grid, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }
    }

    /**
     * The fully qualified call reaches the file-level launchApp instead of recursing, and the
     * result is cast to MainActivity.
     */
    private fun launchApp(consentDialog: Boolean = false, agree: Boolean = true) =
        com.ixtafen.tattoo.launchApp(consentDialog, agree) as MainActivity

    /**
     * A dialog that has been dismissed counts as none.
     */
    private fun shownDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun tab(main: Activity, id: Int) {
        main.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun gridShows175TattoosEvery7thWideEvery5thLocked() {
        val main = launchApp()
        val lookup = (grid(main).layoutManager as GridLayoutManager).spanSizeLookup
        // 175 tattoos plus one native-ad cell make 176 items.
        assertEquals(175 + 1, grid(main).adapter!!.itemCount) // and the native-ad cell
        // Positions 0 and 7 span 2 columns and the six between span 1.
        assertEquals(listOf(2, 1, 1, 1, 1, 1, 1, 2), (0..7).map { lookup.getSpanSize(it) })
        val locked = (0..10).filter { cell(main, it).itemView.findViewById<View>(R.id.lock).visibility == View.VISIBLE }
        // Within positions 0 to 10 only the multiples of 5 are locked.
        assertEquals(listOf(0, 5, 10), locked)
    }

    @Test
    fun rewardedVideoUnlocksAnItemForGoodAndOpensItsDetail() {
        val main = launchApp()
        // A video ad has to be loaded before a locked cell is tapped.
        waitUntil { ads.hasAd(AdType.VIDEO) }
        val item = cell(main, 5)
        item.itemView.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, item.itemView.findViewById<View>(R.id.lock).visibility)
        // The detail intent carries the tapped position, 5, as EXTRA_PATH.
        assertEquals(5, shadowOf(main).nextStartedActivity.getIntExtra("EXTRA_PATH", -1))

        // A new MainActivity still shows cell 5 unlocked, so the unlock outlasts the screen.
        val reopened = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, cell(reopened, 5).itemView.findViewById<View>(R.id.lock).visibility)
    }

    @Test
    fun detailAsksForTheCameraAndOpensSettingsWhenRefused() {
        val main = launchApp()
        cell(main, 1).itemView.performClick()
        val detail = nextActivity(main, TattooDetailActivity::class.java)
        detail.findViewById<View>(R.id.start_camera).performClick()
        val request = shadowOf(detail).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // A refused camera request leads to the app's settings page.
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(detail).nextStartedActivity.action)
    }

    @Test
    fun worksTabShowsTheEmptyViewThenStoredWorks() {
        val main = launchApp()
        tab(main, R.id.nav_works)
        assertTrue(main.findViewById<View>(R.id.empty_view).isShown)

        // The work is stored while the works tab is open, so tabs are switched away and back for
        // the list to show it.
        storeWork()
        tab(main, R.id.nav_menu)
        tab(main, R.id.nav_works)
        assertFalse(main.findViewById<View>(R.id.empty_view).isShown)
        // One stored work gives exactly one item, with no ad cell here.
        assertEquals(1, grid(main).adapter!!.itemCount)
    }

    @Test
    fun aWorkOpensTheShareScreenWhoseMenuItemDeletesIt() {
        val work = storeWork()
        val main = launchApp()
        tab(main, R.id.nav_works)
        grid(main).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(main).nextStartedActivity
        val share = Robolectric.buildActivity(ShareActivity::class.java, opened).setup().get()
        share.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.delete, 0)
        assertTrue(share.isFinishing)
        // Feeds the share screen's result back to MainActivity; after that the file, the database
        // row and the list are all gone.
        shadowOf(main).receiveResult(opened, shadowOf(share).resultCode, null)
        assertFalse(work.getWorkFile(app).exists())
        assertEquals(emptyList<Work>(), AppDatabase.getDatabase(app).workDao().getAll())
        assertTrue(main.findViewById<View>(R.id.empty_view).isShown)
    }

    @Test
    fun shareScreenSavesToTheGalleryAndShares() {
        launchApp()
        val work = storeWork()
        val share = Robolectric.buildActivity(ShareActivity::class.java,
            Intent(app, ShareActivity::class.java).putExtra("EXTRA_PATH", work.getWorkFile(app).path)).setup().get()
        share.findViewById<View>(R.id.save_button).performClick()
        // Saving to the gallery confirms with the image_saved toast.
        assertEquals(app.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast())

        share.findViewById<View>(R.id.instagram_button).performClick()
        // With no handler for the share package a toast reports it missing; once a handler is
        // installed the intent goes to that package.
        assertEquals("INSTAGRAM is not installed", ShadowToast.getTextOfLatestToast())
        installHandler(Intent(Intent.ACTION_SEND).setPackage("com.instagram.android"))
        share.findViewById<View>(R.id.instagram_button).performClick()
        assertEquals("com.instagram.android", shadowOf(share).nextStartedActivity.`package`)

        installHandler(Intent(Intent.ACTION_CHOOSER)) // the system's chooser
        share.findViewById<View>(R.id.share_button).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(share).nextStartedActivity.action)
    }

    @Test
    fun menuTabOpensTutorialAboutTermsAndPrivacy() {
        val main = launchApp(consentDialog = true)
        tab(main, R.id.nav_menu)
        main.findViewById<View>(R.id.tutorial_button).performClick()
        nextActivity(main, TutorialActivity::class.java)
        main.findViewById<View>(R.id.about_button).performClick()
        nextActivity(main, AboutActivity::class.java)
        main.findViewById<View>(R.id.terms_button).performClick()
        nextActivity(main, TermsActivity::class.java)
        main.findViewById<View>(R.id.privacy_button).performClick()
        nextActivity(main, PrivateActivity::class.java)
    }

    @Test
    fun feedbackOpensFromAboutAndMenu() {
        val main = launchApp()
        tab(main, R.id.nav_menu)
        main.findViewById<View>(R.id.feedback_button).performClick()
        // The menu's feedback button shows a FeedbackDialog, which is dismissed before About is
        // tried.
        val fromMenu = shownDialog() as FeedbackDialog
        fromMenu.dismiss()
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(R.id.feedback).performClick()
        assertTrue(shownDialog() is FeedbackDialog && shownDialog() !== fromMenu)
    }

    /**
     * Each round stores a work, opens the share screen on it, presses back and idles, which is
     * what the rate prompt counts.
     */
    private fun backFromShareScreen(times: Int) = repeat(times) {
        val work = storeWork()
        Robolectric.buildActivity(ShareActivity::class.java,
            Intent(app, ShareActivity::class.java).putExtra("EXTRA_PATH", work.getWorkFile(app).path)).setup().get().onBackPressed()
        ShadowLooper.idleMainLooper()
    }

    private fun rateWith(stars: Int) {
        backFromShareScreen(2)
        // Two backs show no dialog; the third opens the rate dialog.
        assertEquals(null, ShadowDialog.getLatestDialog())
        backFromShareScreen(1)
        val dialog = ShadowDialog.getLatestDialog()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // The stars are children of star_group in order, so child stars - 1 is the chosen star: 5
        // gives index 4 and 2 gives index 1.
        dialog.findViewById<ViewGroup>(R.id.star_group).getChildAt(stars - 1).performClick()
        dialog.findViewById<View>(R.id.btn_rate).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun rateDialogAfterTheThirdBackHighStarsReviewLowStarsFeedback() {
        launchApp()
        rateWith(5)
        // Play's in-app review library asks the Play Store (absent here) for the review.
        assertTrue(ShadowLog.getLogs().any { "requestInAppReview" in it.msg })
        assertEquals(null, shownDialog())

        AppRateHelper.getPrefs(app).edit().clear().commit() // a fresh install
        // Clears the recorded dialogs so the null check inside rateWith holds again.
        ShadowDialog.reset()
        rateWith(2)
        // Two stars lead to the feedback dialog instead.
        assertTrue(shownDialog() is FeedbackDialog)
    }

    @Test
    fun backShowsAtMostOneInterstitialWhenNoRatingIsDue() {
        launchApp()
        waitUntil { ads.hasAd(AdType.INTERSTITIAL) }
        // With hasRate set no rating is due, so backs may show interstitials instead.
        AppRateHelper.getPrefs(app).edit().putBoolean("hasRate", true).apply()
        backFromShareScreen(2)
        waitUntil { ads.hasAd(AdType.INTERSTITIAL) } // a new one is loaded
        backFromShareScreen(1)
        ShadowLooper.idleMainLooper()
        // Three backs, with a fresh interstitial loaded before the third, still record only one
        // interstitial shown.
        assertEquals(1, YFDataAgent.events.count { it.name == "ad_show" && it.params["ad_type"] == "interstitial" })
    }

    private fun bannerShown(activity: Activity): Boolean {
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        return views(activity.window.decorView).any { it is MaxAdView && it.isShown }
    }

    @Test
    fun bannerShowsOnScreensThatAllowItButNotOnTheFirstLaunch() {
        val first = launchApp(consentDialog = true, agree = false)
        // Three seconds of looper time on the first launch, with consent not yet given, show no
        // banner.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertFalse(bannerShown(first))
        shownDialog()!!.findViewById<View>(R.id.policy_agree).performClick()
        first.finish()

        // A later MainActivity is no longer the first launch, so three seconds are enough for the
        // banner to show.
        val later = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(bannerShown(later))
    }

    @Test
    fun adCardOpens() {
        val main = launchApp()
        main.findViewById<View>(R.id.ad_card).performClick()
        ShadowLooper.idleMainLooper()
        // Tapping the ad card leaves a dialog showing.
        assertTrue(shownDialog() != null)
    }

    @Test
    fun splashStartsTheMainScreenOnceWhenTheSdkIsReadyEarly() {
        // an earlier splash of this process, left after its first second, before the SDK was ready
        Robolectric.buildActivity(SplashActivity::class.java).setup().also { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }
            .pause().stop().destroy()
        // The splash that was left early started nothing.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The package-scoped broadcast tells the new splash that the SDK is ready.
        app.sendBroadcast(Intent("APPLOVIN_INITIALIZED").setPackage(app.packageName))
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // A second read finds nothing, so MainActivity was started only once.
        assertEquals(null, shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun consentDialogShowsAtFirstLaunchInTheDialogMode() {
        launchApp(consentDialog = true, agree = false)
        // In dialog mode the first launch leaves the consent dialog on screen when it is not
        // agreed.
        assertTrue(shownDialog()!!.findViewById<View>(R.id.policy_agree).isShown)
    }

    private fun installHandler(intent: Intent) {
        // Registers a resolve info so the package manager resolves the intent; the handler's
        // package falls back to "android" when the intent names none.
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = intent.`package` ?: "android"; name = "Handler" }
        })
    }

    private fun storeWork(): Work {
        val work = Work()
        // Writes three bytes to the work's file and inserts its row; the tests read the row for
        // the works list and the file for the share screen and for deletion.
        work.getWorkFile(app).writeBytes(byteArrayOf(1, 2, 3))
        AppDatabase.getDatabase(app).workDao().insert(work)
        return work
    }
}
