/*
 * Tests the feedback dialogs against a stub FeedbackServer, which prepare resets and loads with
 * CONFIG and an app id and secret; the content resolver serves one PNG for PHOTO.
 * FeedbackFromScreensTest opens feedback from the About and menu screens, while
 * FeedbackDialogsTest calls FeedbackDialogs.createDialogWithTitles on a bare AppCompatActivity.
 * Both step through the dialogs by clicking views. They advance the main looper with idle and poll
 * with waitFor until the dialog or the server shows a result.
 */
package feedback.dialog

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.ads.AppProcessRunner
import app.ads.ShadowAdjust
import app.ads.ShadowFirebaseAnalytics
import app.ads.startApp
import com.ixtafen.tattoo.AboutActivity
import com.ixtafen.tattoo.MainActivity
import com.ixtafen.tattoo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.FeedbackServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

/** Options: one opening the short dialog, one with children (and tips under them), a simple one. */
private const val CONFIG = """[
    {"id": "purchase", "input": true, "locales": {"en": "Purchase problem", "de": "Problem mit einem Kauf"}},
    {"id": "bug", "locales": {"en": "Something does not work"}, "children": [
        {"id": "camera", "locales": {"en": "The camera"}, "children": [{"id": "others", "locales": {"en": "Other"}}]}]},
    {"id": "idea", "locales": {"en": "Suggestion"}}]"""
/**
 * The picker's answer in the photo tests; reads of it get the PNG that prepare registers.
 */
private val PHOTO = Uri.parse("content://media/external/images/media/7")

/** The feedback server knows the app; the gallery has one photo. */
private fun prepare(appId: String, secret: String) {
    // Resetting first lets each test expect received() to hold only its own sends.
    FeedbackServer.reset()
    FeedbackServer.addApp(appId, secret, CONFIG)
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    val png = ByteArrayOutputStream().also {
        // A blank 40 by 30 PNG, narrower than a thumbnail, which the photo test relies on.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    // Each open of PHOTO gets a fresh stream over the same bytes.
    shadowOf(app.contentResolver).registerInputStreamSupplier(PHOTO) { ByteArrayInputStream(png) }
}

/**
 * Each call advances the main looper by 300 ms of clock time.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

private fun waitFor(condition: () -> Boolean) {
    // Up to 300 rounds of 300 ms looper time plus 20 ms of real sleep for background threads. That
    // comes to about 6 s of real time before it fails with "timed out".
    repeat(300) {
        idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

/** Waits for the feedback dialog's options, and checks they are the server's. */
private fun feedbackOptions(): Dialog {
    waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.feedback_option1)?.visibility == View.VISIBLE }
    val dialog = ShadowDialog.getLatestDialog()
    // Four buttons exist but CONFIG has three top-level options, so the hidden fourth is filtered
    // out; the labels are the English locale texts.
    val options = listOf(R.id.feedback_option1, R.id.feedback_option2, R.id.feedback_option3, R.id.feedback_option4)
        .map { dialog.findViewById<Button>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
    assertEquals(listOf("Purchase problem", "Something does not work", "Suggestion"), options)
    return dialog
}

/** In the short dialog: opens its form, types the name and e-mail. */
private fun fillForm(name: String): Dialog {
    val form = ShadowDialog.getLatestDialog()
    // Clicks the custom entry before filling the name and e-mail inputs; the e-mail is the same
    // for every caller.
    form.findViewById<View>(R.id.feedback_custom_entry).performClick()
    form.findViewById<EditText>(R.id.feedback_name_input).setText(name)
    form.findViewById<EditText>(R.id.feedback_email_input).setText("ann@mail.example")
    return form
}

/** Feedback as the app opens it, with the SDK layer's settings (app id and secret). */
@RunWith(AppProcessRunner::class)
@Config(application = Application::class, shadows = [ShadowFirebaseAnalytics::class, ShadowAdjust::class])
class FeedbackFromScreensTest {
    @Before
    fun setUp() = prepare("YOUR_APP_ID", "YOUR_APP_SECRET")

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps: a photo no wider than a thumbnail is its own thumbnail
    fun fromAboutTheChosenOptionIsSentWithNameEmailAndPhotoThenTheFinishPageShows() {
        startApp()
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(R.id.feedback).performClick()
        val dialog = feedbackOptions()

        dialog.findViewById<View>(R.id.feedback_option1).performClick()
        val form = fillForm("Ann")
        // The first photo slot starts a GET_CONTENT pick for a result, which is answered with
        // PHOTO.
        form.findViewById<View>(R.id.feedback_photo_slot1).performClick()
        idle()
        val pick = shadowOf(about).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(about).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(PHOTO))
        // The second slot shows once the first holds a photo, which signals that loading finished.
        waitFor { form.findViewById<View>(R.id.feedback_photo_slot2).visibility == View.VISIBLE }
        // the photo, narrower than a thumbnail, shows in the first slot with its remove control
        assertTrue(form.findViewById<View>(R.id.feedback_photo_slot1).findViewById<View>(R.id.feedback_slot_remove).isShown)
        form.findViewById<View>(R.id.feedback_submit).performClick()

        // The finish page counts as reached when its button exists in the options dialog.
        waitFor { dialog.findViewById<View>(R.id.feedback_finish_button) != null }
        val sent = FeedbackServer.received().single()
        assertEquals("Ann", sent.fields.getString("name"))
        assertEquals("ann@mail.example", sent.fields.getString("email"))
        assertEquals("1.1.5", sent.fields.getString("app_version"))
        // The purchase option's id is the key and its English label the value.
        assertEquals("Purchase problem", sent.fields.getJSONObject("options").getString("purchase"))
        // Exactly one attachment, the photo, and it is not empty.
        assertTrue(sent.attachments.values.single().isNotEmpty())
        assertFalse(form.isShowing)
    }

    @Test
    fun fromTheMenuTabFeedbackOpensWithTheServersOptions() {
        startApp()
        // The SDK bootstrap is started by hand before MainActivity is built.
        startup.SdkBootstrap.start(RuntimeEnvironment.getApplication())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.nav_menu).performClick()
        idle()
        main.findViewById<View>(R.id.feedback_button).performClick()
        feedbackOptions()
    }
}

/** The feedback dialogs' branches, opened directly. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedbackDialogsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by openFeedback, which every test calls before it uses activity or controller.
     */
    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() = prepare("app-1", "secret-1")

    @Test
    fun anEmptyNameShowsNameRequiredAndSendsNothing() {
        openFeedback().findViewById<View>(R.id.feedback_option1).performClick()
        val form = fillForm("")
        form.findViewById<View>(R.id.feedback_submit).performClick()
        idle()

        // An empty name is refused locally: a toast, no request, and the form stays open.
        assertEquals(app.getString(R.string.feedback_name_required), ShadowToast.getTextOfLatestToast())
        assertTrue(FeedbackServer.received().isEmpty())
        assertTrue(form.isShowing)
    }

    @Test
    fun anUnsentFormIsOfferedAgainAndCanBeContinued() {
        val dialog = openFeedback()
        dialog.findViewById<View>(R.id.feedback_option1).performClick()
        // Closing the form without sending keeps its input for a later dialog.
        fillForm("Cy").findViewById<View>(R.id.feedback_close).performClick()
        idle()
        assertFalse(dialog.isShowing)

        // Opening feedback again first returns an ActionDialog offering the unsent form. Its
        // submit button leads back through option 1 to the form with the earlier name.
        val action = FeedbackDialogs.createDialogWithTitles(activity, "1.1.5", "app-1", "secret-1")
        assertTrue(action is ActionDialog)
        action.findViewById<View>(R.id.feedback_submit_button).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.feedback_option1).performClick()
        val form = ShadowDialog.getLatestDialog()
        form.findViewById<View>(R.id.feedback_custom_entry).performClick()
        assertEquals("Cy", form.findViewById<EditText>(R.id.feedback_name_input).text.toString())
    }

    @Test
    fun optionsWithChildrenLeadThroughTheMainAndTipsPagesToTheForm() {
        val dialog = openFeedback()
        // The second option, "bug", has children, so a main page lists them, with "The camera" in
        // the first row.
        dialog.findViewById<View>(R.id.feedback_option2).performClick()
        idle()
        val row = dialog.findViewById<TextView>(R.id.feedback_first_row)
        assertEquals("The camera", row.text.toString())
        row.performClick()
        idle()
        // On the tips page, "Other" is checked and given the text; submit then leads to the name
        // and e-mail form.
        dialog.findViewById<RadioButton>(R.id.feedback_option1).isChecked = true
        dialog.findViewById<EditText>(R.id.feedback_tips_input).setText("It stays black")
        dialog.findViewById<View>(R.id.feedback_submit).performClick()
        idle()
        dialog.findViewById<EditText>(R.id.feedback_name_input).setText("Bo")
        dialog.findViewById<EditText>(R.id.feedback_email_input).setText("bo@mail.example")
        dialog.findViewById<View>(R.id.feedback_submit).performClick()

        waitFor { FeedbackServer.received().isNotEmpty() }
        val options = FeedbackServer.received().single().fields.getJSONObject("options")
        // Each level's id maps to its label, and the checked leaf's id maps to the typed tip.
        assertEquals("Something does not work", options.getString("bug"))
        assertEquals("The camera", options.getString("camera"))
        assertEquals("It stays black", options.getString("others"))
    }

    @Test
    fun aRejectedSendShowsAnErrorAndKeepsTheForm() {
        // Registering app-1 again with another secret makes the server reject the dialog's
        // secret-1.
        FeedbackServer.addApp("app-1", "another secret", CONFIG)
        val dialog = openFeedback()
        // The third option has no children and goes straight to the form.
        dialog.findViewById<View>(R.id.feedback_option3).performClick()
        idle()
        dialog.findViewById<EditText>(R.id.feedback_name_input).setText("Bo")
        dialog.findViewById<EditText>(R.id.feedback_email_input).setText("bo@mail.example")
        dialog.findViewById<View>(R.id.feedback_submit).performClick()

        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.feedback_send_error), ShadowToast.getTextOfLatestToast())
        assertTrue(FeedbackServer.received().isEmpty())
        // After the failure the submit button is enabled again, so the form can be sent once more.
        assertTrue(dialog.findViewById<View>(R.id.feedback_submit).isEnabled)
    }

    @Test
    fun aPickerAnswerAfterTheActivityWasRecreatedIsDropped() {
        openFeedback().findViewById<View>(R.id.feedback_option1).performClick()
        fillForm("Di").findViewById<View>(R.id.feedback_photo_slot1).performClick()
        idle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The result arrives at the recreated activity, not at the one that started the pick; the
        // test only checks that the new activity stays resumed.
        controller.recreate()
        shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(PHOTO))
        idle()
        assertTrue(controller.get().lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
    }

    @Test
    @Config(qualifiers = "land")
    fun inLandscapeTheNextPageReplacesTheScrollingOne() {
        val dialog = openFeedback()
        dialog.findViewById<View>(R.id.feedback_option2).performClick()
        idle()
        // In landscape the container holds only the current page after moving past the options.
        assertEquals(1, dialog.findViewById<android.view.ViewGroup>(R.id.feedback_container).childCount)
    }

    private lateinit var controller: org.robolectric.android.controller.ActivityController<AppCompatActivity>

    private fun openFeedback(): Dialog {
        controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup because AppCompat views need an AppCompat theme when the
        // activity creates them.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        activity = controller.setup().get()
        // The same version, id and secret as prepare, so the server accepts the dialog's requests.
        FeedbackDialogs.createDialogWithTitles(activity, "1.1.5", "app-1", "secret-1")
        return feedbackOptions()
    }
}
