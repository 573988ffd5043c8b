/*
 * Runs sdkX.launchFlow in dialog mode from a started app and follows its consent step through
 * ConsentDialog and PublishAreaDialog. result holds the (action, ok) pair the flow reports, and
 * launch clears it first so waitUntil waits for this run's answer rather than an earlier one.
 * Agreeing is recorded, so a second launch finishes without showing a dialog; exiting after a
 * disagree ends the flow with false.
 */
package app.dialog

import android.app.Dialog
import android.view.View
import app.ads.AppProcessRunner
import app.ads.SdkXTest
import app.ads.ShadowAdjust
import app.ads.ShadowFirebaseAnalytics
import app.ads.startApp
import app.ads.waitUntil
import com.ixtafen.sdkx.LaunchAction
import com.ixtafen.sdkx.sdkX
import com.ixtafen.tattoo.R
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The consent step of the app's start in the dialog mode (sdkX_max_cmp off), through sdkX.launchFlow. */
@RunWith(AppProcessRunner::class)
@Config(application = SdkXTest.DialogModeApp::class, shadows = [ShadowFirebaseAnalytics::class, ShadowAdjust::class])
class ConsentLaunchFlowTest {
    private val activity = startApp().get()
    private var result: Pair<LaunchAction, Boolean>? = null

    private fun launch() {
        // Cleared so a finished earlier run does not satisfy the next waitUntil.
        result = null
        sdkX.launchFlow(activity) { action, ok -> result = action to ok }
    }

    private fun latest(): Dialog? = ShadowDialog.getLatestDialog()

    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun firstLaunchAsksForConsentAndAgreeingContinuesWithoutAskingAgain() {
        launch()
        waitUntil { latest() is ConsentDialog }
        latest()!!.click(R.id.policy_agree)
        waitUntil { result != null }
        assertEquals(true, result!!.second)
        assertTrue(ConsentDialog.isAgreed(activity))

        // Counting the shown dialogs before the second launch proves that no new dialog appears
        // once consent is recorded.
        val shown = ShadowDialog.getShownDialogs().size
        launch()
        waitUntil { result != null }
        assertEquals(true, result!!.second)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun disagreeingThenExitingEndsTheFlowWithFalse() {
        launch()
        waitUntil { latest() is ConsentDialog }
        latest()!!.click(R.id.policy_disagree)
        waitUntil { latest() is PublishAreaDialog }
        latest()!!.click(R.id.policy_area_close)
        waitUntil { result != null }
        // The flow reports SHOW_POLICY with false, and the Umeng policy-granted flag stays false.
        assertEquals(LaunchAction.SHOW_POLICY to false, result)
        assertEquals(false, UMConfigure.policyGranted)
    }
}
