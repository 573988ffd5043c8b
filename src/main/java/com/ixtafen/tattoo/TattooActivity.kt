/*
 * Shows a tattoo image from the app's assets over a live camera preview, lets the user zoom it
 * with a scroll wheel, and toggles a marker-based AR mode. Pressing snap starts a capture and
 * switches the view switcher to the snapshot. The picture comes back through onSnapshotComplete,
 * can be shared from the toolbar, and is saved once as a Work record when the activity stops. The
 * zoom wheel, the AR toggle and the target callbacks all drive the shared zoom value and the
 * visibility of the status and zoom controls.
 */
package com.ixtafen.tattoo

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.MediaActionSound
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import app.menu.AppRateHelper
import app.menu.DrawableIds
import app.menu.IdResources
import app.menu.MenuIds
import app.menu.BaseShareActivity
import app.menu.SocialMedia
import app.menu.StringIds
import app.work.Work
import app.work.getWorkFile
import com.ixtafen.ar.ARView
import com.ixtafen.tattoo.data.AppDatabase
import databinding.ActivityTattooBinding
import java.io.File
import java.io.FileOutputStream

class TattooActivity : BaseShareActivity(), ARView.Callback {

    companion object {
        /**
         * The position is passed as EXTRA_POSITION, which onCreate reads with a default of 0 to
         * pick the tattoo image.
         */
        fun start(context: Context, position: Int) {
            context.startActivity(Intent(context, TattooActivity::class.java)
                    .putExtra("EXTRA_POSITION", position))
        }
    }

    /**
     * Zoom floor without AR; setZoomLevel clamps to it.
     */
    private val minZoom = 0.3
    /**
     * Higher zoom floor used while AR is on.
     */
    private val arMinZoom = 0.8
    private val maxZoom = 4.0

    private lateinit var binding: ActivityTattooBinding
    /**
     * Set by onSnapshotComplete; prepareImage reads it for sharing and onStop reads it for saving.
     */
    private var snapshot: Bitmap? = null
    /**
     * Ensures onStop stores at most one Work record per activity instance.
     */
    private var savedSnapshot = false
    private var zoom = 1.0
    private var snapped = false
    private var shutterSound: MediaActionSound? = null
    private var returnedFromTutorial = false

    override val bannerViewId: Int
        get() = IdResources.tattooBanner

    override fun prepareImage() {
        // The JPEG is written only on the first share, at quality 80, and reused after that;
        // onStop copies this same file when it exists.
        if (outputFile == null) {
            outputFile = File.createTempFile("share", ".jpg")
            outputFile?.let {
                FileOutputStream(it).use { stream ->
                    snapshot?.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                }
            }
        }
    }

    /**
     * Each call flips the switcher to its other child, so calls must alternate between true and
     * false to keep the snapped flag in step with the child on screen.
     */
    private fun setSnapshotMode(snapped: Boolean) {
        binding.viewSwitcher.showNext()
        this.snapped = snapped
        binding.toolbar.title = if (snapped) getString(StringIds.snapshotTitle) else ""
        binding.toolbar.menu.findItem(IdResources.shareItem).isVisible = snapped

        // Leaving snapshot mode restarts the live preview and selects the preview radio button.
        if (!snapped) {
            binding.cameraView.startNewPreview()
            binding.previewRadio.isChecked = true
        }
    }

    private fun setControlsVisible(visible: Boolean) {
        // The zoom controls stay hidden while a snapshot is shown, whatever the caller asks for.
        val visibility = if (visible && !snapped) View.VISIBLE else View.GONE
        binding.zoomText.visibility = visibility
        binding.zoomWheel.visibility = visibility
    }

    /**
     * Zoom is clamped to [floor, maxZoom]. With floor 0.3, a zoom of 0.1 becomes 0.3 and a zoom
     * of 5.0 becomes 4.0.
     */
    private fun setZoomLevel(floor: Double) {
        zoom = Math.min(maxZoom, Math.max(floor, zoom))
        binding.zoomText.text = "%.1fx".format(zoom)
        // Red shows that a limit was hit: with floor 0.3, a zoom clamped to 0.3 or 4.0 turns red,
        // and 2.0 stays white.
        binding.zoomText.setTextColor(if (zoom == floor || zoom == maxZoom)
            Color.RED
        else
            Color.WHITE)
        binding.cameraView.setScaleFactor(zoom.toFloat())
    }

    override fun onBackPressed() {
        // In snapshot mode, back returns to the live preview instead of leaving the activity.
        if (snapped) {
            setSnapshotMode(false)
        } else {
            AppRateHelper.onBackPressedForRate(this)
            super.onBackPressed()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            IdResources.switchCamera -> binding.cameraView.switchCamera()
            IdResources.snap -> {
                val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
                // The shutter click plays only in normal ringer mode, so silent and vibrate modes
                // stay quiet.
                if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    shutterSound!!.play(MediaActionSound.SHUTTER_CLICK)
                }
                // The captured bitmap arrives later through onSnapshotComplete.
                binding.cameraView.startSnapshot()
                setSnapshotMode(true)
                setControlsVisible(false)

                AppRateHelper.runOnce(this, "hasSnap") {}
            }
            IdResources.toggleAr -> {
                binding.cameraView.toggleAR()
                // The status line is shown only while AR is on, and the zoom controls only while
                // it is off.
                binding.arStatus.visibility = if (binding.cameraView.isEnableAR) View.VISIBLE else View.GONE
                setControlsVisible(!binding.cameraView.isEnableAR)
                if (binding.cameraView.isFound) {
                    onTargetFound(true)
                }
                // Turning AR on raises a low zoom to the AR floor, so 0.5 becomes 0.8 and turns
                // red. Turning it off with zoom at or below 0.8 resets the colour to white,
                // because 0.8 is not a limit under the 0.3 floor.
                if (binding.cameraView.isEnableAR && zoom <= arMinZoom) {
                    setZoomLevel(arMinZoom)
                } else if (!binding.cameraView.isEnableAR && zoom <= arMinZoom) {
                    binding.zoomText.setTextColor(Color.WHITE)
                }
            }
            IdResources.tutorial -> {
                startActivity(Intent(this, TutorialActivity::class.java))
            }
            else -> super.onClick(view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTattooBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationIcon(DrawableIds.navigationBack)
        binding.toolbar.inflateMenu(MenuIds.tattoo)
        binding.toolbar.setNavigationOnClickListener{ onBackPressed() }
        binding.toolbar.setOnMenuItemClickListener {
            // The share item, shown with the snapshot, shares it through the chooser.
            if (it.itemId == IdResources.shareItem) {
                shareTo(SocialMedia.COMMON)
                return@setOnMenuItemClickListener true
            }
            // Any other menu item closes the activity after the rate check.
            AppRateHelper.onBackPressedForRate(this)
            finish()
            true
        }

        try {
            assets.open(AppRateHelper.getTattooImagePath(intent.getIntExtra("EXTRA_POSITION", 0))).use { inputStream ->
                val options = BitmapFactory.Options().apply {
                    // Canvas needs a mutable bitmap to draw into it below.
                    inMutable = true
                }
                val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                if (bitmap == null) {
                    Toast.makeText(this, StringIds.loadFailed, Toast.LENGTH_SHORT).show()
                    System.gc()
                    finish()
                } else {
                    // Fill the transparent areas with white
                    val canvas = Canvas(bitmap)
                    // With opaque white as the source, DST_ATOP makes the whole bitmap opaque.
                    canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_ATOP)
                    binding.cameraView.setDrawElement(bitmap)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure while opening or decoding the asset closes the activity.
            finish()
        }

        val viewTreeObserver = binding.viewSwitcher.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Stretch the switcher down to the screen bottom when it lies below the bottom panel
                if (binding.viewSwitcher.top > binding.bottomPanel.bottom) {
                    binding.viewSwitcher.layoutParams.height = resources.displayMetrics.heightPixels - binding.bottomPanel.bottom
                    binding.viewSwitcher.requestLayout()
                }
                // The listener runs once and removes itself. If the observer captured earlier is
                // no longer alive, it is removed from the view's current observer instead.
                if (viewTreeObserver.isAlive) {
                    viewTreeObserver.removeGlobalOnLayoutListener(this)
                } else {
                    binding.viewSwitcher.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        })

        shutterSound = MediaActionSound()
        // The click is loaded here so that onClick can play it at once.
        shutterSound!!.load(MediaActionSound.SHUTTER_CLICK)

        binding.zoomWheel.setScrollingListener(object : HorizontalProgressWheelView.ScrollingListener {
            override fun onScrollStarted() {
            }

            override fun onScrolled(
                    dx: Float,
                    dy: Float
            ) {
                // The wheel moves zoom by dx/400, so a 200 px drag adds 0.5. The floor then
                // depends on whether AR is on.
                zoom += dx / 400
                this@TattooActivity.setZoomLevel(if (binding.cameraView.isEnableAR) arMinZoom else minZoom)
            }

            override fun onScrollFinished() {
            }
        })

        AppRateHelper.runOnce(this, "shownTutorial") {
            overridePendingTransition(0, 0)
            startActivity(Intent(this, TutorialActivity::class.java))
            // Makes the next onResume clear the AR status text.
            returnedFromTutorial = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        shutterSound?.release()
    }

    override fun onMarkNotDetect() {
        // View changes are posted to the main thread, so this callback may arrive on any thread.
        runOnUiThread {
            binding.arStatus.isSelected = true
            binding.arStatus.setText(StringIds.markNotDetected)
        }
    }

    override fun onResume() {
        super.onResume()
        if (returnedFromTutorial) {
            binding.arStatus.text = null
            returnedFromTutorial = false
        }
    }

    override fun onSnapshotComplete(bitmap: Bitmap?) {
        // Hides the AR status. The zoom controls stay hidden because snapped is already true at
        // this point.
        onTargetFound(true)
        snapshot = bitmap
    }

    override fun onStop() {
        super.onStop()
        // Saving happens on the first stop after a snapshot exists. It reuses the share JPEG when
        // prepareImage made one, and otherwise compresses the bitmap at quality 80. The Work row
        // is inserted only after its file is written.
        if (!savedSnapshot && snapshot != null) {
            savedSnapshot = true
            val workDao = AppDatabase.getDatabase(this).workDao()
            val work = Work()
            if (outputFile == null) {
                FileOutputStream(work.getWorkFile(this)).use { fos ->
                    snapshot?.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                }
            } else {
                outputFile!!.copyTo(work.getWorkFile(this))
            }
            workDao.insert(work)
        }
    }

    override fun onTargetFound(found: Boolean) {
        runOnUiThread {
            // A found target clears the warning style and text, hides the status and shows the
            // zoom controls. A lost target shows the status and hides the controls.
            if (found) {
                binding.arStatus.isSelected = false
                binding.arStatus.text = null
            }
            binding.arStatus.visibility = if (found) View.GONE else View.VISIBLE
            this.setControlsVisible(found)
        }
    }
}
