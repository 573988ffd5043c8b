/*
 * Drives ARView with made-up camera preview frames in Robolectric's native graphics mode and
 * checks what the view draws. setUp registers a back and a front camera, attaches the view to an
 * activity and resumes it so the view opens its camera, then sets a 100 x 100 pure blue tattoo.
 * feed pushes grey NV21 frames through the camera's preview callback, and drawn lays the view out
 * at 640 x 480 and renders it into a bitmap. The callback records target events and keeps the
 * snapshot bitmap for the snapshot test.
 */
package com.ixtafen.ar

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Camera
import androidx.activity.ComponentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ARViewTest {
    private lateinit var view: ARView
    private val events = mutableListOf<String>()
    private var snapshot: Bitmap? = null

    @Before
    fun setUp() {
        // Both cameras are registered before the view opens one on resume, so opening finds camera
        // info.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val host = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val activity = host.get()
        view = ARView(activity, 99)
        view.setCallback(object : ARView.Callback {
            override fun onTargetFound(found: Boolean) { events += "found $found" }
            override fun onMarkNotDetect() { events += "not detected" }
            override fun onSnapshotComplete(bitmap: Bitmap?) { snapshot = bitmap }
        })
        activity.setContentView(view)
        host.start().resume().visible() // the view opens the camera on resume
        // The tattoo: 100 x 100 pure blue.
        view.setDrawElement(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
    }

    @After
    fun tearDown() = ShadowCamera.clearCameraInfo()

    /** Grey NV21 frames (640 x 480, the largest preview size within 640 x 480). */
    private fun feed(luma: Int, frames: Int = 1) = repeat(frames) {
        // The view's private camera field is read by reflection to reach its shadow.
        val camera = ReflectionHelpers.getField<Camera>(view, "camera")
        // NV21 puts 640 * 480 = 307200 luma bytes first and then 153600 interleaved chroma bytes,
        // 460800 in all. Chroma 128 means no colour, so each frame is an even grey of the given
        // luma.
        shadowOf(camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) luma.toByte() else 128.toByte() })
    }

    private fun drawn(): Bitmap {
        view.layout(0, 0, 640, 480)
        return Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun fedFrameIsDrawnWithTheTattooCentredAndScaledOutsideAr() {
        // After toggleAR the tattoo is drawn without a marker. Scale 2 turns the 100 px tattoo
        // into 200 x 200 around the centre.
        view.toggleAR()
        view.setScaleFactor(2f)
        feed(200, frames = 2) // the first frame of a started camera is shown black
        val image = drawn()

        val frame = image.getPixel(10, 10)
        // A grey frame: red equals blue and is bright from the luma of 200.
        assertTrue(Color.red(frame) > 150 && Color.red(frame) == Color.blue(frame))
        // 200 x 200 in the centre: the frame multiplied by blue; just outside it, the frame.
        assertEquals(Color.rgb(0, 0, Color.blue(frame)), image.getPixel(320 - 95, 240 + 95))
        // Point (215, 240) is 105 px from the centre, just outside the tattoo, so it matches the
        // plain frame.
        assertEquals(frame, image.getPixel(320 - 105, 240))
    }

    @Test
    fun arModeWithoutMarkerDrawsNoTattoo() {
        feed(200, frames = 2)
        val image = drawn()
        // With no marker the centre matches the corner, so nothing is drawn over the frame and no
        // callback fires.
        assertEquals(image.getPixel(10, 10), image.getPixel(320, 240))
        assertEquals(listOf<String>(), events)
    }

    @Test
    fun snapshotDeliversTheNextDrawnFrameAndHoldsItUntilANewPreview() {
        view.toggleAR()
        feed(200, frames = 2)
        view.startSnapshot()
        // The snapshot is taken from the next drawn frame, the one with luma 100.
        feed(100)
        val shown = drawn()
        feed(200) // the listener hears of the snapshot on the frame after it
        val taken = snapshot
        assertNotNull(taken)
        // The delivered bitmap equals the current drawing, and the view keeps showing it even
        // after a luma-200 frame arrives.
        assertTrue(taken!!.sameAs(drawn()))
        assertTrue(shown.sameAs(drawn()))
        // The snapshot holds the blue-multiplied tattoo at the centre.
        assertEquals(Color.rgb(0, 0, Color.blue(taken.getPixel(10, 10))), taken.getPixel(320, 240))
        assertFalse(view.isEnableAR)

        // startNewPreview ends the hold: after two new frames the drawing no longer matches the
        // held one.
        view.startNewPreview()
        feed(200, frames = 2)
        assertFalse(shown.sameAs(drawn()))
    }
}
