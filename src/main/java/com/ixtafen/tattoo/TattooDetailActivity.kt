/*
 * Shows one tattoo full-size, entered through a shared-element transition from a fragment.
 * Pressing the start-camera button checks the camera permission and opens TattooActivity for the
 * same position. If permission is denied, the app's system settings page opens instead. When the
 * camera is opened after a permission grant, this activity finishes once it stops, so back skips
 * it.
 */
package com.ixtafen.tattoo

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import app.menu.AppRateHelper
import app.menu.BannerActivity
import app.menu.IdResources
import app.menu.PermissionHelper
import databinding.ActivityTattooDetailBinding
import motion.SharedTransitions
import transition.TransitionBuilder

class TattooDetailActivity : BannerActivity() {
    companion object {
        fun startWithTransition(fragment: Fragment, position: Int, shareElement: View) {
            // The name "im" must match the transition name of the image view in the detail layout
            // for the shared-element animation to link the two views.
            val transition = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.requireActivity(), shareElement, "im")
            fragment.startActivity(Intent(fragment.activity, TattooDetailActivity::class.java)
                    .putExtra("EXTRA_PATH", position), transition.toBundle())
        }
    }

    private var finishOnStop = false
    private var position = 0

    private lateinit var binding: ActivityTattooDetailBinding

    override val bannerViewId: Int
        get() = IdResources.detailBanner

    fun openAppSettings() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    /**
     * Setting finishOnStop makes onStop close this activity once the camera screen covers it.
     */
    fun openCamera(position: Int) {
        TattooActivity.start(this, position)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finishOnStop = true
    }

    private val permissionRequestCode = 1000

    override fun onClick(view: View) {
        if (view.id == IdResources.startCamera) {
            requestCameraPermission()
        } else {
            super.onClick(view)
        }
    }

    private fun requestCameraPermission() {
        // When permission is already granted, the camera starts directly without setting
        // finishOnStop, so this activity stays in the back stack.
        if (PermissionHelper.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            TattooActivity.start(this, position)
        } else if (Build.VERSION.SDK_INT < 23) {
            ActivityCompat.requestPermissions(this, mutableListOf(Manifest.permission.CAMERA).toTypedArray(), permissionRequestCode)
        } else {
            PermissionHelper.requestPermissions(this, permissionRequestCode, Manifest.permission.CAMERA)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTattooDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val transitionType = SharedTransitions.defaultTransition
        window.sharedElementEnterTransition = TransitionBuilder.create(transitionType, transitionType)

        binding.image.setImageURI(AppRateHelper.getTattooUri(intent.getIntExtra("EXTRA_PATH", 0)))
        // The same EXTRA_PATH position, default 0, is kept for launching the camera later.
        position = intent.getIntExtra("EXTRA_PATH", 0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant opens the camera. A denial sends the user to the app's settings page to enable
        // the permission there.
        if (requestCode == permissionRequestCode) {
            if (PermissionHelper.isPermissionGranted(this, Manifest.permission.CAMERA)) {
                openCamera(position)
            } else {
                openAppSettings()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        if (finishOnStop) {
            finish()
        }
    }
}
