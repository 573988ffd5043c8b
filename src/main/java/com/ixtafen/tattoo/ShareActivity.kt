/*
 * Shows a saved work's image with a shared-element entry transition and prepares a copy of it for
 * the inherited share flow. The companion launcher resolves the work's file path and passes it as
 * "EXTRA_PATH". onCreate displays the image at that path, and prepareImage copies it into a
 * temporary JPEG held in outputFile. A menu click returns RESULT_OK to the launching fragment, and
 * the back paths report to AppRateHelper.
 */
package com.ixtafen.tattoo

import databinding.ShareBinding
import app.menu.AppRateHelper
import app.menu.BaseShareActivity
import app.menu.DrawableIds
import app.menu.MenuIds
import app.work.Work
import app.work.getWorkFile
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import java.io.File
import motion.SharedTransitions
import transition.TransitionBuilder

class ShareActivity : BaseShareActivity() {
    private lateinit var binding: ShareBinding

    override fun prepareImage() {
        // The null check makes the copy happen once per activity instance, so later calls reuse
        // the same temp file.
        if (outputFile == null) {
            outputFile = File.createTempFile("share", ".jpg")
            val inputPath = intent.getStringExtra("EXTRA_PATH")
            // Overwrite must be true because createTempFile has already created an empty file at
            // that path.
            File(inputPath).copyTo(outputFile!!, true)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AppRateHelper.onBackPressedForRate(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ShareBinding.inflate(layoutInflater).also {
            setContentView(it.root)
        }
        window.sharedElementEnterTransition = SharedTransitions.defaultTransition.let {
            TransitionBuilder.create(it, it)
        }
        binding.toolbar.apply {
            setNavigationIcon(DrawableIds.backIcon)
            inflateMenu(MenuIds.shareMenu)
            // The listener ignores which item was clicked, so any menu item finishes with
            // RESULT_OK; returning true marks the click as handled.
            setOnMenuItemClickListener {
                setResult(RESULT_OK)
                finish()
                AppRateHelper.onBackPressedForRate(this@ShareActivity)
                true
            }
            // Routing the navigation icon through onBackPressed makes the rate helper run exactly
            // as it does for the back key.
            setNavigationOnClickListener {
                onBackPressed()
            }
        }
        val inputPath = intent.getStringExtra("EXTRA_PATH")
        binding.image.setImageURI(Uri.fromFile(File(inputPath)))
    }

    companion object ShareLauncher {
        fun launchShareActivity(fragment: Fragment, work: Work, shareElement: View) {
            val path = work.getWorkFile(fragment.requireActivity()).absolutePath
            // The name "im" pairs shareElement with the view in the started screen that carries
            // the same transition name.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.requireActivity(), shareElement, "im")
            // Starting from the fragment with request code 100 delivers the result to that
            // fragment's onActivityResult.
            fragment.startActivityForResult(
                Intent(fragment.activity, ShareActivity::class.java).putExtra("EXTRA_PATH", path),
                100,
                options.toBundle()
            )
        }
    }
}
