/*
 * Static helpers, callable from Java through @JvmStatic, that read two boolean switches from sdkX
 * online parameters. They also read and write values in a private SharedPreferences file named
 * ".ads".
 */
package com.ixtafen.sdkx.extension

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.ixtafen.sdkx.sdkX

object Extensions {

    @JvmStatic
    fun isHighValueInterstitialReplaceVideo() =
        sdkX.getOnlineParam("sdkXInternal_isHighValueInterstitialReplaceVideo").toBoolean()

    @JvmStatic
    fun isReplaceNotFillVideoToInterstitial() =
        sdkX.getOnlineParam("sdkXInternal_isReplaceNotFillVideoToInterstitial").toBoolean()

    @JvmStatic
    fun setExtraFeature(context: Context, feature: String) {
        prefs(context).edit { putString("sdkx_extra_feature", feature) }
    }

    @JvmStatic
    fun getFirstECPM(context: Context) = prefs(context).getFloat("sdkx_ecpm_1", 0f)

    @JvmStatic
    fun getAccountOpenId(context: Context) = prefs(context).getString("sdkx_account_openid", null)

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(".ads", Context.MODE_PRIVATE)

}
