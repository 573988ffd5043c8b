/*
 * Test harness shared by the ad tests: a runner giving each test method a fresh sandbox, shadows
 * that record analytics calls, and helpers to start the app, run consent and drive the main
 * looper. Tests call startApp at construction, launch next, then waitUntil or idle to let loads
 * and shows complete.
 */
package app.ads

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.startup.InitializationProvider
import com.adjust.sdk.AdjustEvent
import com.ixtafen.sdkx.sdkX
import com.ixtafen.tattoo.R
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Runs every test in a process of its own (a sandbox of its own), as the app starts in one: the SDK layer's
 * objects, androidx.startup and the ad SDKs keep process-wide state. The two analytics entry points are
 * instrumented for their shadows below.
 */
class AppProcessRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .addInstrumentedPackage("process." + method.declaringClass.name + "." + method.name)
            .addInstrumentedClass("com.google.firebase.analytics.FirebaseAnalytics")
            .addInstrumentedClass("com.adjust.sdk.Adjust")
            .build()
}

/** Firebase Analytics as far as the app reaches it: the events and user properties it is given. */
@Implements(className = "com.google.firebase.analytics.FirebaseAnalytics", isInAndroidSdk = false)
class ShadowFirebaseAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events += name to params
    }

    @Implementation
    fun setUserProperty(name: String, value: String?) {
        // A null value is stored as an entry with null, not removed.
        properties[name] = value
    }

    companion object {
        val events = CopyOnWriteArrayList<Pair<String, Bundle?>>()
        val properties = HashMap<String, String?>()
    }
}

/** Adjust as far as the app reaches it: the events it tracks. */
@Implements(className = "com.adjust.sdk.Adjust", isInAndroidSdk = false)
class ShadowAdjust {
    companion object {
        val events = CopyOnWriteArrayList<AdjustEvent>()

        /**
         * Static, matching the static trackEvent it replaces.
         */
        @JvmStatic
        @Implementation
        fun trackEvent(event: AdjustEvent) {
            events += event
        }
    }
}

/** Lets main-thread work (and a fake second of time) run until the condition holds; background work gets real time. */
fun waitUntil(condition: () -> Boolean) {
    // Up to 600 rounds of 100 ms main-looper time plus 5 ms real sleep: at most 60 s of looper
    // time and about 3 s of wall time before the AssertionError.
    repeat(600) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    throw AssertionError("condition not met")
}

/**
 * With zero seconds, idleFor runs only main-thread tasks already due; a positive value also
 * advances the fake clock by that much.
 */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/**
 * The app's start as Android runs it (Robolectric installs no manifest providers itself): the manifest's startup
 * provider runs the initializers registered there, then a screen of the app's kind is resumed.
 */
fun startApp(): ActivityController<AppCompatActivity> {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixtafen.tattoo.androidx-startup")
    // The theme is set before setup creates the activity, since AppCompat reads it when building
    // the window.
    return Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AdsTheme) }.setup()
}

/** The consent step of the app's start (sdkX.launchFlow), run to its end. */
fun launch(activity: AppCompatActivity) {
    var finished = false
    sdkX.launchFlow(activity) { _, ok -> finished = ok }
    // If the flow reports false, finished never becomes true and waitUntil ends in its
    // AssertionError.
    waitUntil { finished }
}

/**
 * The frame that the activity's layout and the banner view are attached to.
 */
fun Activity.content() = findViewById<android.view.ViewGroup>(android.R.id.content)
