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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.FeedbackServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedbackDialogsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val photo = Uri.parse("content://media/external/images/media/7")

    @Before
    fun setUp() {
        FeedbackServer.reset()
        FeedbackServer.addApp("app-1", "secret-1", CONFIG)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }
    }

    @Test
    fun sendsTheChosenOptionWithNameEmailAndPhotoThenShowsTheFinishPage() {
        val (activity, dialog) = openFeedback()
        val options = listOf(R.id.feedback_option1, R.id.feedback_option2, R.id.feedback_option3, R.id.feedback_option4)
            .map { dialog.findViewById<Button>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        assertEquals(listOf("Purchase problem", "Something does not work", "Suggestion"), options)

        dialog.findViewById<View>(R.id.feedback_option1).performClick()
        val form = fillForm("Ann")
        form.findViewById<View>(R.id.feedback_photo_slot1).performClick()
        idle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        waitFor { form.findViewById<View>(R.id.feedback_photo_slot2).visibility == View.VISIBLE }
        form.findViewById<View>(R.id.feedback_submit).performClick()

        waitFor { dialog.findViewById<View>(R.id.feedback_finish_button) != null }
        val sent = FeedbackServer.received().single()
        assertEquals("Ann", sent.fields.getString("name"))
        assertEquals("ann@mail.example", sent.fields.getString("email"))
        assertEquals("1.1.5", sent.fields.getString("app_version"))
        assertEquals("Purchase problem", sent.fields.getJSONObject("options").getString("purchase"))
        assertTrue(sent.attachments.values.single().isNotEmpty())
        assertFalse(form.isShowing)
    }

    @Test
    fun anEmptyNameShowsNameRequiredAndSendsNothing() {
        val (_, dialog) = openFeedback()
        dialog.findViewById<View>(R.id.feedback_option1).performClick()
        val form = fillForm("")
        form.findViewById<View>(R.id.feedback_submit).performClick()
        idle()

        assertEquals(app.getString(R.string.feedback_name_required), ShadowToast.getTextOfLatestToast())
        assertTrue(FeedbackServer.received().isEmpty())
        assertTrue(form.isShowing)
    }

    @Test
    fun anUnsentFormIsOfferedAgainAndCanBeContinued() {
        val (activity, dialog) = openFeedback()
        dialog.findViewById<View>(R.id.feedback_option1).performClick()
        fillForm("Cy").findViewById<View>(R.id.feedback_close).performClick()
        idle()
        assertFalse(dialog.isShowing)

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
        val (_, dialog) = openFeedback()
        dialog.findViewById<View>(R.id.feedback_option2).performClick()
        idle()
        val row = dialog.findViewById<TextView>(R.id.feedback_first_row)
        assertEquals("The camera", row.text.toString())
        row.performClick()
        idle()
        dialog.findViewById<RadioButton>(R.id.feedback_option1).isChecked = true
        dialog.findViewById<EditText>(R.id.feedback_tips_input).setText("It stays black")
        dialog.findViewById<View>(R.id.feedback_submit).performClick()
        idle()
        dialog.findViewById<EditText>(R.id.feedback_name_input).setText("Bo")
        dialog.findViewById<EditText>(R.id.feedback_email_input).setText("bo@mail.example")
        dialog.findViewById<View>(R.id.feedback_submit).performClick()

        waitFor { FeedbackServer.received().isNotEmpty() }
        val options = FeedbackServer.received().single().fields.getJSONObject("options")
        assertEquals("Something does not work", options.getString("bug"))
        assertEquals("The camera", options.getString("camera"))
        assertEquals("It stays black", options.getString("others"))
    }

    @Test
    fun aRejectedSendShowsAnErrorAndKeepsTheForm() {
        FeedbackServer.addApp("app-1", "another secret", CONFIG)
        val (_, dialog) = openFeedback()
        dialog.findViewById<View>(R.id.feedback_option3).performClick()
        idle()
        dialog.findViewById<EditText>(R.id.feedback_name_input).setText("Bo")
        dialog.findViewById<EditText>(R.id.feedback_email_input).setText("bo@mail.example")
        dialog.findViewById<View>(R.id.feedback_submit).performClick()

        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.feedback_send_error), ShadowToast.getTextOfLatestToast())
        assertTrue(FeedbackServer.received().isEmpty())
        assertTrue(dialog.findViewById<View>(R.id.feedback_submit).isEnabled)
    }

    private fun openFeedback(): Pair<AppCompatActivity, Dialog> {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val activity = controller.setup().get()
        val dialog = FeedbackDialogs.createDialogWithTitles(activity, "1.1.5", "app-1", "secret-1")
        waitFor { dialog.findViewById<View>(R.id.feedback_option1).visibility == View.VISIBLE }
        return activity to dialog
    }

    /** In the short dialog: opens its form, types the name and e-mail. */
    private fun fillForm(name: String): Dialog {
        val form = ShadowDialog.getLatestDialog()
        form.findViewById<View>(R.id.feedback_custom_entry).performClick()
        form.findViewById<EditText>(R.id.feedback_name_input).setText(name)
        form.findViewById<EditText>(R.id.feedback_email_input).setText("ann@mail.example")
        return form
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private companion object {
        val CONFIG = """[
            {"id": "purchase", "input": true, "locales": {"en": "Purchase problem", "de": "Problem mit einem Kauf"}},
            {"id": "bug", "locales": {"en": "Something does not work"}, "children": [
                {"id": "camera", "locales": {"en": "The camera"}, "children": [{"id": "others", "locales": {"en": "Other"}}]}]},
            {"id": "idea", "locales": {"en": "Suggestion"}}]"""
    }
}
