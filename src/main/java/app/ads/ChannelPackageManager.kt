/*
 * Intercepts getApplicationInfo so the returned metadata always carries an APP_STORE string
 * holding SdkXAdapter.channel. If the system returned no metadata bundle, an empty one is created
 * first.
 */
package app.ads

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * 将统计所选的渠道写入到manifest中去
 */
class ChannelPackageManager(manager: PackageManager) : PackageManagerWrapper(manager) {

    override fun getApplicationInfo(packageName: String, flags: Int): ApplicationInfo {
        val applicationInfo: ApplicationInfo = super.getApplicationInfo(packageName, flags)
        if (applicationInfo.metaData == null) {
            applicationInfo.metaData = Bundle()
        }
        // The channel is read on every call, so a later change shows up on the next lookup.
        val channel = SdkXAdapter.channel
        //如果有特别转换请自行修改
        applicationInfo.metaData.putString("APP_STORE", channel)
        return applicationInfo
    }

}
