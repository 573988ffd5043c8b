/*
 * Value types for SdkXComponent: a purchase to verify, the analytics endpoint for events and user
 * properties, and the steps launchFlow may run. None of them holds any logic.
 */
package com.ixtafen.sdkx

data class Purchase(
    val skuId: String,
    val type: Type,
    val price: String,
    val priceMicros: Long,
    val currencyCode: String,
    val orderId: String,
    val purchaseToken: String,
    val purchaseTime: Long,
) {
    enum class Type { INAPP, SUBS }
}

/** Where an analytics event or user property is sent. */
enum class EventEndPoint { YF, ADJUST, FIREBASE, UMENG }

/** The steps of SdkXComponent.launchFlow. */
enum class LaunchAction { CHECK_PERMISSIONS, SHOW_POLICY, LOGIN, CHECK_REAL_NAME, CHECK_GAME_TIME }
