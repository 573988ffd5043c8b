/*
 * Helpers that start the app the way a device does and move between its activities. launchApp
 * installs the startup provider that starts the SDK layer, then startFromLauncher runs
 * SplashActivity and opens whatever it starts; in consent-dialog mode it can also agree to the
 * dialog. nextActivity opens a started activity after checking its class, resetProcessState clears
 * AppRateHelper's process flags, and visibleTexts collects the text on screen.
 */
package com.ixtafen.tattoo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import app.menu.AppRateHelper
import config.AppSetup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Starts the app as the launcher does (App, then SplashActivity) and opens the activity the splash starts. */
fun startFromLauncher(): Activity {
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    var next: Intent? = null
    // Up to 50 rounds of 100 ms, so the splash gets 5 seconds of looper time to start the next
    // activity; if it never does, next!! throws.
    for (i in 0 until 50) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        next = shadowOf(splash).nextStartedActivity ?: continue
        break
    }
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(next!!.component!!.className) as Class<Activity>
    // The splash's own intent is passed on so the opened activity receives its extras.
    return Robolectric.buildActivity(cls, next).setup().get()
}

/**
 * The app's start as Android runs it: App (made by Robolectric), the manifest's startup provider (the SDK layer;
 * Robolectric installs no providers itself), then the launcher activity through to the one it opens. With
 * [consentDialog] the consent-dialog mode is set before the SDK layer starts, and the dialog is agreed to.
 */
fun launchApp(consentDialog: Boolean = false, agree: Boolean = true): Activity {
    // Set before the provider runs, so the SDK layer starts already in dialog mode.
    if (consentDialog) AppSetup.put("maxCmp", "false")
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixtafen.tattoo.androidx-startup")
    val activity = startFromLauncher()
    if (consentDialog && agree) {
        // Taps agree on the consent dialog, then idles so the work the tap queued runs.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.policy_agree).performClick()
        ShadowLooper.idleMainLooper()
    }
    return activity
}

/** For tests sharing one sandbox: a test is a new process, the process-lifetime state of the app's objects starts over. */
fun resetProcessState() {
    for (name in listOf("isInterstitialShown", "purchased", "payStarted")) {
        // Sets each named private boolean on the AppRateHelper object to false; a renamed field
        // makes getDeclaredField throw.
        AppRateHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(AppRateHelper, false)
    }
}

/** Opens the activity that [from] started last. */
fun <T : Activity> nextActivity(from: Activity, cls: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    // Fails with the started intent in the message when a different activity was started.
    check(intent.component?.className == cls.name) { "started $intent" }
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** The texts of the visible text views, in layout order. */
fun visibleTexts(view: View): List<String> = when {
    // A hidden view drops its whole subtree.
    !view.isShown -> emptyList()
    // Null and blank texts are left out.
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}
