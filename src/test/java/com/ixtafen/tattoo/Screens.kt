package com.ixtafen.tattoo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.menu.AppRateHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Starts the app as the launcher does (App, then SplashActivity) and opens the activity the splash starts. */
fun startFromLauncher(): Activity {
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    var next: Intent? = null
    for (i in 0 until 50) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        next = shadowOf(splash).nextStartedActivity ?: continue
        break
    }
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(next!!.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, next).setup().get()
}

fun startMain(): MainActivity {
    TestSdk.install()
    val app = RuntimeEnvironment.getApplication()
    startup.SdkBootstrap.start(app)
    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ app.sendBroadcast(Intent("APPLOVIN_INITIALIZED").setPackage(app.packageName)) }, 500)
    return startFromLauncher() as MainActivity
}

/** A test is a new process: the process-lifetime state of the app's objects starts over. */
fun resetProcessState() {
    for (name in listOf("isInterstitialShown", "purchased", "payStarted")) {
        AppRateHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(AppRateHelper, false)
    }
}

/** Opens the activity that [from] started last. */
fun <T : Activity> nextActivity(from: Activity, cls: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    check(intent.component?.className == cls.name) { "started $intent" }
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** The texts of the visible text views, in layout order. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}
