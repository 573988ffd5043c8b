/*
 * A URLSpan whose click opens the app's own terms or privacy page for links that point back at the
 * app. Every other link goes to the system as a view intent. The overseas flag given when the span
 * is built decides whether the in-app route is possible at all.
 */
package com.ixtafen.policy.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.text.style.URLSpan
import android.util.Log
import android.view.View
import com.ixtafen.sdkx.sdkX

/**
 * A link in the consent text. Outside area 1 the ew:// links carry the app's package and open the
 * app's own privacy or terms page; any other link opens in a viewer, and a missing one is logged.
 */
class SafeURLSpan(url: String, private val overseas: Boolean) : URLSpan(url) {
    override fun onClick(widget: View) {
        val uri = Uri.parse(url)
        val activity = widget.context.activity()
        // All four conditions must hold: overseas is set, the scheme is ew, the host equals the
        // app's package name, and an Activity is found behind the view's context. A last path
        // segment of terms opens the terms; any other segment, or none, opens the privacy policy.
        if (overseas && uri.scheme == "ew" && uri.host == widget.context.packageName && activity != null) {
            if (uri.lastPathSegment == "terms") sdkX.showTerms(activity) else sdkX.showPrivatePolicy(activity)
            return
        }
        try {
            widget.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // A link that no installed app can handle is only logged, so the click then has no
            // visible effect.
            Log.w("SafeURLSpan", "nothing opens $url")
        }
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity. Returns null when the chain ends
     * in any other kind of context.
     */
    private tailrec fun Context.activity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.activity()
        else -> null
    }
}
