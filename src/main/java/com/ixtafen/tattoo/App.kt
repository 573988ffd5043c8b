/*
 * Application entry point that installs multidex before any other class loads. In onCreate it then
 * attaches the app state pool, starts the SDK bootstrap, restores the saved remove-ads flag into
 * AppRateHelper and registers the app id in AppSetup.
 */
package com.ixtafen.tattoo

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import app.menu.AppRateHelper
import com.ixtafen.pool.AppStatePool
import config.AppSetup
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger
import startup.SdkBootstrap

class App : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/ixtafen/tattoo/App;->onCreate()V")
        DexBridge.appClassOnCreateBefore(this)
        super.onCreate()
        AppStatePool.attach(this)
        SdkBootstrap.start(this)

        // The default of false means a fresh install shows ads until billing reports a purchase.
        AppRateHelper.setPurchased(AppRateHelper.getPrefs(this).getBoolean("hasBoughtRemoveAd", false))
        AppSetup.put("ixtafenAppId", "YOUR_APP_ID")
    }

}
