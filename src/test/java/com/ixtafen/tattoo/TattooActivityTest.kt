/*
 * Drives TattooActivity the way a user reaches it: setUp registers a back and a front camera, runs
 * the startup provider and grants the camera permission, and openCamera goes through the detail
 * screen's button. Helpers push synthetic orange preview frames into whichever Camera object the
 * ARView holds, draw that view into bitmaps and compare colours per channel. Tests share the work
 * database, which tearDown empties after each one.
 */
package com.ixtafen.tattoo

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Camera
import android.media.AudioManager
import android.media.MediaActionSound
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import app.menu.AppRateHelper
import app.work.getWorkFile
import com.ixtafen.ar.ARView
import com.ixtafen.tattoo.data.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaActionSound
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * What the camera screen does, after the app's own start (App, then the startup provider). NATIVE graphics: real bitmaps,
 * and the one sandbox the camera's JNI libraries load in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TattooActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: ActivityController<TattooActivity>
    /**
     * These getters look up through screen on every call, so they work only after openCamera has
     * set it, and they always see the current activity.
     */
    private val activity get() = screen.get()
    private val cameraView get() = activity.findViewById<ARView>(R.id.camera_view)
    private val toolbar get() = activity.findViewById<Toolbar>(R.id.toolbar)
    private val zoomText get() = activity.findViewById<TextView>(R.id.zoom_text)
    private val arStatus get() = activity.findViewById<TextView>(R.id.ar_status)
    /** The colour of the frames that feed gives. */
    private val orange = 0xFFEF814F.toInt()

    @Before
    fun setUp() {
        resetProcessState()
        // Camera id 0 is the back camera and 1 the front, the order switchCameraChangesTheCamera
        // expects when it checks the last opened id.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixtafen.tattoo.androidx-startup")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        ShadowCamera.clearCameraInfo()
        // Every stored work is deleted so the next test counts from zero; leavingStoresOneWork
        // expects exactly one row.
        AppDatabase.getDatabase(app).workDao().let { dao -> dao.getAll().forEach(dao::delete) }
    }

    /** The detail screen's start-camera button, with the camera permission granted; returns what else the screen started. */
    private fun openCamera(): Intent? {
        // Path 1 is the same tattoo whose asset previewFrameIsDrawnWithTheTattoo decodes for its
        // expected ink colour.
        val detail = Robolectric.buildActivity(TattooDetailActivity::class.java,
            Intent(app, TattooDetailActivity::class.java).putExtra("EXTRA_PATH", 1)).setup().get()
        detail.findViewById<View>(R.id.start_camera).performClick()
        screen = Robolectric.buildActivity(TattooActivity::class.java, shadowOf(detail).nextStartedActivity).setup()
        // Null when the camera screen started nothing during its setup; on a first visit it is the
        // tutorial.
        return shadowOf(activity).nextStartedActivity
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** Orange NV21 preview frames from the camera (640 x 480): Y 150, V 180, U 90, about #EF814F. */
    private fun feed(frames: Int) = repeat(frames) {
        // The Camera is read again for every frame, so after a switch the frames go to the newly
        // opened camera.
        val camera = ReflectionHelpers.getField<Camera>(cameraView, "camera")
        // The buffer holds 640 * 480 * 3 / 2 = 460800 bytes. The first 307200 are luma 150, and
        // the rest alternate 180 at even indexes and 90 at odd ones. In NV21's V-then-U order that
        // gives V 180 and U 90. As a byte, 180 is negative but keeps its bits.
        shadowOf(camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2) { (if (it < 640 * 480) 150 else if (it % 2 == 0) 180 else 90).toByte() })
    }

    /**
     * Only red, green and blue are compared, each within tolerance, so alpha never matters; the
     * message shows both colours as ARGB hex.
     */
    private fun assertNear(expected: Int, actual: Int, tolerance: Int) = assertTrue(
        String.format("#%08X near #%08X", actual, expected),
        listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(expected) - it(actual)) <= tolerance })

    /**
     * Renders the camera view into a new bitmap at its laid-out size.
     */
    private fun drawn(): Bitmap = Bitmap.createBitmap(cameraView.width, cameraView.height, Bitmap.Config.ARGB_8888)
        .also { cameraView.draw(Canvas(it)) }

    private fun drag(dx: Float) {
        val wheel = activity.findViewById<View>(R.id.zoom_wheel)
        // One gesture: down at x 1000, a move by dx, and up where the move ended, all at y 10 and
        // event time 0.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 1000f, MotionEvent.ACTION_MOVE to 1000f + dx, MotionEvent.ACTION_UP to 1000f + dx)) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        }
    }

    /** Snap, then the frame it takes and the one that delivers it. */
    private fun snap() {
        click(R.id.snap)
        feed(2)
    }

    @Test
    fun previewFrameIsDrawnWithTheTattoo() {
        openCamera()
        click(R.id.toggle_ar) // no marker is ever found: the tattoo is drawn in the centre outside AR
        feed(2)
        val image = drawn()
        // The point at x 2, mid-height, lies outside the tattoo, so the plain frame colour must
        // come through within 3 per channel.
        assertNear(orange, image.getPixel(2, image.height / 2), 3)
        // The tattoo's ink multiplied over the frame, in its own colour.
        val tattoo = BitmapFactory.decodeStream(app.assets.open(AppRateHelper.getTattooImagePath(1)))
        val ink = tattoo.getPixel(tattoo.width / 2, tattoo.height / 2)
        // Multiply blending per channel: each frame channel times the ink channel, over 255. White
        // ink (255) keeps orange's red of 239, and black ink (0) gives 0.
        val multiplied = Color.rgb(Color.red(orange) * Color.red(ink) / 255, Color.green(orange) * Color.green(ink) / 255,
            Color.blue(orange) * Color.blue(ink) / 255)
        assertNear(multiplied, image.getPixel(image.width / 2, image.height / 2), 3)
    }

    @Test
    fun wheelChangesTheZoomRedAtTheLimits() {
        openCamera()
        click(R.id.toggle_ar)
        val red = 0xFFFF0000.toInt()
        // Outside AR the wheel stops at 0.3x and 4.0x and the text turns red there; 2.0x lies
        // inside the range and is white.
        drag(-400f)
        assertEquals("0.3x", zoomText.text.toString())
        assertEquals(red, zoomText.currentTextColor)
        drag(2000f)
        assertEquals("4.0x" to red, zoomText.text.toString() to zoomText.currentTextColor)
        drag(-800f)
        assertEquals("2.0x" to Color.WHITE, zoomText.text.toString() to zoomText.currentTextColor)

        // Back in AR mode the lower limit is 0.8x instead of 0.3x.
        click(R.id.toggle_ar)
        drag(-2000f)
        assertEquals("0.8x" to red, zoomText.text.toString() to zoomText.currentTextColor)
    }

    @Test
    fun arToggleShowsTheStatusThenNotDetected() {
        openCamera()
        // The first toggle turns AR off and hides the status; the second turns it back on.
        click(R.id.toggle_ar)
        assertEquals(View.GONE, arStatus.visibility)
        click(R.id.toggle_ar)
        assertEquals(View.VISIBLE, arStatus.visibility)
        feed(2)
        // Right after the frames the status is still empty. Only after four seconds of main-looper
        // time without a marker does the not-detected text appear.
        assertEquals("", arStatus.text.toString())

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(app.getString(R.string.mark_not_detected), arStatus.text.toString())
    }

    @Test
    fun switchCameraChangesTheCamera() {
        openCamera()
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        val back = ReflectionHelpers.getField<Camera>(cameraView, "camera")
        click(R.id.switch_camera)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        // The back camera's object ends released, and the newly opened one is previewing.
        assertTrue(shadowOf(back).isReleased)
        assertTrue(shadowOf(ReflectionHelpers.getField<Camera>(cameraView, "camera")).isPreviewing)
    }

    @Test
    fun snapShowsTheSnapshotWithShareItemAndBackReturnsToPreview() {
        openCamera()
        val audio = app.getSystemService(AudioManager::class.java)
        // With the ringer silent the snap plays no shutter sound; in normal ringer mode the later
        // snap plays it once.
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        feed(2)
        snap()
        assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK))
        val switcher = activity.findViewById<ViewSwitcher>(R.id.view_switcher)
        // Child 1 of the switcher is the snapshot page, child 0 the live preview.
        assertEquals(1, switcher.displayedChild)
        assertEquals(app.getString(R.string.snapshot_title), toolbar.title)
        assertTrue(toolbar.menu.findItem(R.id.share_item).isVisible)
        val snapshot = drawn()
        feed(2)
        assertTrue(snapshot.sameAs(drawn())) // the snapshot stays on screen

        // Back on the snapshot only returns to the preview and hides the share item; the activity
        // keeps running.
        activity.onBackPressed()
        assertEquals(0, switcher.displayedChild)
        assertFalse(toolbar.menu.findItem(R.id.share_item).isVisible)
        assertFalse(activity.isFinishing)

        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        click(R.id.snap)
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK))
    }

    @Test
    fun leavingStoresOneWorkWithTheSnapshotThatTheWorksTabLists() {
        openCamera()
        click(R.id.toggle_ar)
        feed(2)
        snap()
        // The private snapshot field holds the bitmap that the stored JPEG must match in size and,
        // within JPEG loss, in colour.
        val snapshot = ReflectionHelpers.getField<Bitmap>(activity, "snapshot")
        screen.pause().stop()
        // Two full stop cycles still store a single work, so stopping again after a snap adds no
        // second row.
        screen.start().resume().pause().stop()

        val works = AppDatabase.getDatabase(app).workDao().getAll()
        assertEquals(1, works.size)
        val jpeg = BitmapFactory.decodeFile(works[0].getWorkFile(app).path)
        assertEquals(snapshot.width to snapshot.height, jpeg.width to jpeg.height)
        assertNear(orange, jpeg.getPixel(2, jpeg.height / 2), 8)
        assertNear(snapshot.getPixel(snapshot.width / 2, snapshot.height / 2), jpeg.getPixel(jpeg.width / 2, jpeg.height / 2), 8)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.nav_works).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, main.findViewById<RecyclerView>(R.id.grid).adapter!!.itemCount)
    }

    @Test
    fun snapshotIsSavedAndShared() {
        openCamera()
        feed(2)
        snap()
        click(R.id.save_button)
        assertEquals(app.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast())
        // The saved file's path comes from the last media-scanner broadcast; x 2, y 240 is an
        // orange frame pixel.
        val saved = shadowOf(app).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }.data!!.path!!
        assertNear(orange, BitmapFactory.decodeFile(saved).getPixel(2, 240), 8)

        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "android"; name = "Chooser" }
        })
        click(R.id.share_button)
        val shared = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, shared.action)
        val stream = shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // The snapshot's JPEG, in the temporary folder (the cache folder the provider maps, on a device).
        assertEquals(listOf("com.ixtafen.tattoo.fileprovider", "share"), listOf(stream.authority, stream.pathSegments[0]))
        // The shared file is found by name in java.io.tmpdir and decodes 640 wide, the frame's
        // width.
        assertEquals(640, BitmapFactory.decodeFile(File(System.getProperty("java.io.tmpdir"), stream.lastPathSegment!!).path).width)

        toolbar.menu.performIdentifierAction(R.id.share_item, 0) // the toolbar's share item
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun tutorialOpensOnTheFirstVisitOnly() {
        // The first visit starts the tutorial; after that activity is destroyed, a second visit
        // through the detail screen starts nothing.
        assertEquals(TutorialActivity::class.java.name, openCamera()!!.component!!.className)
        screen.pause().stop().destroy()
        assertNull(openCamera())
    }
}
