/*
 * Presents an existing Application as a new Application instance. The wrapped one becomes its base
 * context, and lifecycle events and callback registrations are forwarded to it. The one changed
 * behaviour is getPackageManager, which returns a ChannelPackageManager.
 */
package app.ads

import android.app.Application
import android.content.ComponentCallbacks
import android.content.pm.PackageManager
import android.content.res.Configuration

class ApplicationWrapper(application: Application) : Application() {
    private val delegate = application

    init {
        // This must run in init: ContextWrapper methods, including super.getPackageManager below,
        // go through the base context and fail if it is not set.
        attachBaseContext(application)
    }

    override fun onCreate() {
        delegate.onCreate()
    }

    override fun onTerminate() {
        delegate.onTerminate()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        delegate.onConfigurationChanged(newConfig)
    }

    override fun onLowMemory() {
        delegate.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        delegate.onTrimMemory(level)
    }

    override fun registerComponentCallbacks(callback: ComponentCallbacks?) {
        // Registrations are stored on the wrapped application, so that instance dispatches the
        // callbacks, not this wrapper.
        delegate.registerComponentCallbacks(callback)
    }

    override fun unregisterComponentCallbacks(callback: ComponentCallbacks?) {
        delegate.unregisterComponentCallbacks(callback)
    }

    override fun registerActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks?) {
        // Activity callbacks such as AdjustLifecycleCallbacks registered here are delivered by the
        // wrapped application.
        delegate.registerActivityLifecycleCallbacks(callback)
    }

    override fun unregisterActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks?) {
        delegate.unregisterActivityLifecycleCallbacks(callback)
    }

    override fun registerOnProvideAssistDataListener(callback: OnProvideAssistDataListener?) {
        delegate.registerOnProvideAssistDataListener(callback)
    }

    override fun unregisterOnProvideAssistDataListener(callback: OnProvideAssistDataListener?) {
        delegate.unregisterOnProvideAssistDataListener(callback)
    }

    override fun getPackageManager(): PackageManager {
        // Every call creates a new wrapper around the wrapped application's package manager.
        return ChannelPackageManager(super.getPackageManager())
    }

}
