/*
 * The app-facing SDK interface, reached through the sdkX property. It covers ids and online
 * parameters, the launch flow, purchase checks, analytics, and the feedback, rate, policy and
 * terms screens.
 */
package com.ixtafen.sdkx

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity

interface SdkXComponent {
    fun getChannel(): String

    fun getUniqueId(): String

    fun getOnlineParam(key: String): String

    /**
     * actions may be left null, and then the implementation picks the steps. The callback receives
     * a LaunchAction together with a Boolean result.
     */
    fun launchFlow(activity: AppCompatActivity, actions: List<LaunchAction>? = null, callback: (LaunchAction, Boolean) -> Unit)

    fun verifyPurchase(purchase: Purchase)

    fun trackEvent(endPoint: EventEndPoint, key: String, params: Map<String, Any?>?)

    fun setUserProperty(endPoint: EventEndPoint, key: String, value: Any)

    fun hasAdCard(): Boolean

    fun showAdCard(eventParams: Map<String, Any?>)

    fun showFeedback()

    fun showRateDialog(activity: Activity, isFromPopUp: Boolean)

    fun showRateDialog(activity: Activity, isFromPopUp: Boolean, cloudId: Int, callback: ((Int) -> Unit)? = null)

    fun showPrivatePolicy(activity: Activity)

    fun showTerms(activity: Activity)

    fun checkNetworkAvailable(activity: Activity): Boolean
}
