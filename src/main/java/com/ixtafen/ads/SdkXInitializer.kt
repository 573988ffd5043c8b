/*
 * Runs at app startup through androidx.startup. It injects AdManager and SdkXAdapter into the SDK
 * components, then initializes the adapter with the Application. It declares no dependencies on
 * other initializers.
 */
package com.ixtafen.ads

import android.app.Application
import android.content.Context
import androidx.startup.Initializer
import app.ads.AdManager
import app.ads.SdkXAdapter
import com.ixtafen.sdkx.InternalApi
import com.ixtafen.sdkx.injectAdsComponent
import com.ixtafen.sdkx.injectSdkXComponent

@InternalApi
internal class SdkXInitializer : Initializer<SdkXInitializer> {

    override fun create(context: Context): SdkXInitializer {
        injectAdsComponent(AdManager)
        injectSdkXComponent(SdkXAdapter)

        SdkXAdapter.initAdapter(context.applicationContext as Application)

        return SdkXInitializer()
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
