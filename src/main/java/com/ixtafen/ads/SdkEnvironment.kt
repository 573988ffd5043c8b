/*
 * The process-wide environment of the SDK layer: the Application, a main-thread handler, one
 * daemon background thread and a weak reference to the current activity. registerActivityLifecycle
 * keeps that reference up to date, and the helpers post work, open policy pages, show dialogs and
 * check connectivity. initApplication must run before anything reads application, or the lateinit
 * access throws.
 */
package com.ixtafen.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ProcessLifecycleOwner
import app.ads.ActivityLifecycleAdapter
import app.ads.AdjustLifecycleCallbacks
import app.ads.UmengLifecycleCallbacks
import base.BaseAuthBuilder
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The application the SDK layer runs in, set by initApplication when the layer starts.
 */
internal lateinit var application: Application

/**
 * Bound to the main looper, so posted blocks always run on the main thread.
 */
private val mainHandler = Handler(Looper.getMainLooper())

/**
 * One thread runs tasks in the order they were given; as a daemon, it does not keep the process
 * alive.
 */
private val background: Executor = Executors.newSingleThreadExecutor { task ->
    Thread(task, "sdkX-background").apply { isDaemon = true }
}

/**
 * The activity in front, or the one attachActivity gave last. Cleared when that activity is destroyed.
 */
@Volatile
private var currentActivity: WeakReference<Activity>? = null

fun initApplication(app: Application) {
    application = app
}

/**
 * Tracks the current activity and reports each activity to Adjust and Umeng; the process lifecycle counts hot launches.
 */
fun registerActivityLifecycle(app: Application) {
    app.registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Set on create as well, so an activity is available before its first resume.
            currentActivity = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivity = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Only the current activity's destroy clears the reference; destroying another
            // activity leaves it.
            if (currentActivity?.get() === activity) currentActivity = null
        }
    })
    app.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    app.registerActivityLifecycleCallbacks(UmengLifecycleCallbacks())
    // Hot launches are counted from the whole process's start and stop, not from single
    // activities.
    ProcessLifecycleOwner.get().lifecycle.addObserver(HotLaunchObserver())
}

fun attachActivity(activity: AppCompatActivity) {
    // Lets a caller set the current activity outside the lifecycle callbacks.
    currentActivity = WeakReference(activity)
}

/**
 * Throws IllegalStateException while no activity is alive.
 */
fun getCurrentActivity(): Activity = currentActivity?.get() ?: throw IllegalStateException("no current activity")

/**
 * Runs the block at once on the main thread, otherwise posts it there.
 */
fun runOnUiThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}

/**
 * Always posts, so the block runs after the current main-thread work.
 */
fun runOnMainThread(block: () -> Unit) {
    mainHandler.post(block)
}

fun backgroundExecutor(): Executor = background

fun onLaunchFlowFinished(activity: AppCompatActivity) {
    log("launch flow finished in ${activity.javaClass.simpleName}")
}

/**
 * Opens the app's built-in privacy policy (privacy = true) or terms of service page.
 */
fun showPolicyPage(activity: Activity, privacy: Boolean) {
    // The page classes are named as strings, so they are looked up only at launch, and a missing
    // class throws ActivityNotFoundException.
    val page = if (privacy) "com.ixtafen.tattoo.PrivateActivity" else "com.ixtafen.tattoo.TermsActivity"
    activity.startActivity(Intent().setClassName(activity, page))
}

/**
 * Shows the built dialog (the consent dialog) unless the activity is already finishing.
 */
fun showDialog(builder: BaseAuthBuilder, activity: AppCompatActivity) {
    if (!activity.isFinishing) builder.show()
}

@Suppress("DEPRECATION")
fun isNetworkAvailable(activity: Activity): Boolean {
    val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network, activeNetworkInfo is null and the result is false.
    return connectivity.activeNetworkInfo?.isConnected == true
}
