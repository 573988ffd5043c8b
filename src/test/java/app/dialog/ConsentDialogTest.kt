/*
 * Tests ConsentDialog and the PublishAreaDialog that follows a disagree, inside a plain
 * HostActivity under a bare Application, so no SDK start runs. Each test shows the dialog through
 * its builder, taps views by id and then reads the latest dialog after idling the main looper, so
 * every chain of taps follows whichever dialog is current. answers records the listener's agree
 * and exit calls in order, and YFDataAgent.events records the tracking. The disagree action comes
 * from a bundle value first, and otherwise from the remote "ew_policy_disagree_action" parameter
 * seeded through the "frc_fetch" preferences and a fetchAndActivate.
 */
package app.dialog

import android.app.Application
import android.app.Dialog
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.ixtafen.policy.util.SafeURLSpan
import com.ixtafen.tattoo.R
import listener.ExitListenerWithResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** An activity themed from the app's resources, as the app's own screens are. */
class HostActivity : AppCompatActivity() {
    /**
     * setTheme has to come before super.onCreate to affect the views the activity and its dialogs
     * inflate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.policy_dialog_theme)
        super.onCreate(savedInstanceState)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConsentDialogTest {
    /**
     * Listener calls in the order they happen, so a stray second agree or exit shows up in the
     * list assertions.
     */
    private val answers = mutableListOf<String>()
    private val listener = object : ExitListenerWithResult {
        override fun onAgree() { answers += "agree" }
        override fun onExit() { answers += "exit" }
    }
    private lateinit var activity: AppCompatActivity
    private lateinit var controller: ActivityController<HostActivity>

    @Before
    fun setUp() {
        // The agent's event list is static, so it is cleared to leave only this test's events for
        // the exact-list assertions.
        YFDataAgent.events.clear()
        // setup() takes the activity through create, start, resume and visible, so dialogs can be
        // shown on it at once.
        controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        activity = controller.get()
    }

    /** Shows the consent dialog the way the launch flow does. */
    private fun showConsent(area: Int = 2, bundle: Bundle = Bundle()): Dialog {
        ConsentDialog.builder(activity).setStyle(area).setListener(listener).withBundle(bundle).show()
        return latestDialog()
    }

    private fun latestDialog(): Dialog {
        // The looper runs first, so a dialog shown by posted work is already the latest one when
        // it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Returns the latest dialog after the tap, which lets a chain move on to a dialog the tap
     * opened.
     */
    private fun Dialog.click(id: Int): Dialog {
        findViewById<View>(id).performClick()
        return latestDialog()
    }

    private fun remoteDisagreeAction(value: String) {
        activity.getSharedPreferences("frc_fetch", 0).edit().putString("ew_policy_disagree_action", value).commit()
        val config = FirebaseRemoteConfig.getInstance()
        // A minimum fetch interval of 0 makes fetchAndActivate read the value just written instead
        // of keeping an earlier activated one.
        config.setConfigSettingsAsync(FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(0).build())
        config.fetchAndActivate()
    }

    @Test
    fun agreeRecordsConsentAndReachesTheRouter() {
        assertFalse(ConsentDialog.isAgreed(activity))
        val consent = showConsent()
        val text = consent.findViewById<TextView>(R.id.policy_content).text as Spanned
        assertEquals(listOf("ew://${activity.packageName}/privacy", "ew://${activity.packageName}/terms"),
            text.getSpans(0, text.length, SafeURLSpan::class.java).map { it.url })
        consent.click(R.id.policy_agree)

        assertEquals(listOf("agree"), answers)
        assertTrue(ConsentDialog.isAgreed(activity))
        assertFalse(consent.isShowing)
        // Exactly two events, in order: the popup marked first_time, then the confirm click.
        assertEquals(
            listOf("popup_window" to mapOf("popup_id" to "privacy", "flags" to "first_time"),
                "button_click" to mapOf("button_id" to "privacy_confirm")),
            YFDataAgent.events.map { it.name to it.params })
    }

    @Test
    fun disagreeThenCloseExits() {
        val area = showConsent().click(R.id.policy_disagree)
        // With no bundle value and no remote value, disagree leads to the publish-area dialog.
        assertTrue(area is PublishAreaDialog)
        area.click(R.id.policy_area_close)

        assertEquals(listOf("exit"), answers)
        assertFalse(area.isShowing)
        // Exiting from the area dialog leaves consent unrecorded.
        assertFalse(ConsentDialog.isAgreed(activity))
    }

    @Test
    fun disagreeThenReadAgainBringsConsentBack() {
        val area = showConsent().click(R.id.policy_disagree)
        // policy_area_left closes the area dialog and brings back a ConsentDialog that still
        // reports to the same listener.
        val again = area.click(R.id.policy_area_left)

        assertTrue(again is ConsentDialog && again.isShowing)
        assertFalse(area.isShowing)
        again.click(R.id.policy_agree)
        assertEquals(listOf("agree"), answers)
    }

    @Test
    fun disagreeActionComesFromTheBundleThenRemoteConfig() {
        remoteDisagreeAction("2") // Exit
        showConsent().click(R.id.policy_disagree)
        assertEquals(listOf("exit"), answers)

        // A ShowDialog in the bundle wins over the remote Exit.
        val shown = showConsent(bundle = Bundle().apply { putInt("DisagreeAction", 1) }).click(R.id.policy_disagree)
        // The bundle's value 1 overrides the remote value seeded earlier.
        assertTrue(shown is PublishAreaDialog)

        // ShowToast outside area 1, and an unknown value, both show the publish-area dialog.
        for (value in listOf("3", "9")) {
            remoteDisagreeAction(value)
            assertTrue(showConsent().click(R.id.policy_disagree) is PublishAreaDialog)
        }
        // Still only the one exit from the first step: none of the later disagrees exited.
        assertEquals(listOf("exit"), answers)
    }

    @Test
    @Config(instrumentedPackages = ["app.dialog"]) // its System.currentTimeMillis follows the looper clock
    fun areaOneShowToastAsksForASecondTapToExit() {
        remoteDisagreeAction("3") // ShowToast
        val consent = showConsent(area = 1)
        consent.click(R.id.policy_disagree)
        // In area 1 the first disagree shows a single toast and does not exit.
        assertEquals(1, ShadowToast.shownToastCount())
        consent.click(R.id.policy_disagree) // too soon: ignored
        assertTrue(answers.isEmpty() && consent.isShowing)

        // After 1000 ms of looper time the same tap exits, whereas the earlier tap with no time
        // passed was ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        consent.click(R.id.policy_disagree)
        assertEquals(listOf("exit"), answers)
    }

    @Test
    fun recreatedActivityKeepsTheDialogAndItsListener() {
        showConsent()
        // recreate destroys and rebuilds the activity; the dialog is shown again and still reaches
        // the same listener.
        controller.recreate()
        val again = latestDialog()
        assertTrue(again is ConsentDialog && again.isShowing)
        again.click(R.id.policy_agree)
        assertEquals(listOf("agree"), answers)
    }
}
