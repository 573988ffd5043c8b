/*
 * Writes app settings into the SDK layer's settings under snake_case key names.
 */
package config

import com.ixtafen.ads.setSetting

object AppSetup {
    /**
     * Stores one of the app's settings, named in camelCase, under the SDK layer's key: "ixtafenAppId" becomes
     * sdkX_ixtafen_app_id, read through getConfigValue like the settings file.
     */
    @JvmStatic
    fun put(name: String, value: String) {
        setSetting("sdkX_" + name.replace(Regex("(?<=[a-z0-9])([A-Z])"), "_$1").lowercase(), value)
    }
}
