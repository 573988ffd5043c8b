/*
 * When invoked, makes the controller's web view visible, then removes the splash image from its
 * parent, logging any failure instead of throwing it.
 */
package com.renlarix.sdk.ad.rendering.splashad

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.exception.ExceptionHandlingStrategy

/**
 * Shows the web view and detaches the splash image from its parent.
 */
class SplashAdControllerRequestTransitionLambda2(
    private val imageView: ImageView?,
    private val controller: SplashAdController
) : () -> Unit {

    override fun invoke() {
        // Fixed to log-and-ignore, so any caught Throwable is logged and swallowed.
        val strategy = ExceptionHandlingStrategy.LogAndIgnore
        try {
            controller.webView.visibility = View.VISIBLE
            // A null image, or a parent that isn't a ViewGroup, skips the removal.
            val group = imageView?.parent as? ViewGroup
            group?.removeView(imageView)
        } catch (e: Throwable) {
            when (strategy) {
                ExceptionHandlingStrategy.LogAndIgnore ->
                    StabilityHelper.logException("[Automatically caught]", e)
                ExceptionHandlingStrategy.Ignore -> {
                }
            }
        }
    }
}
